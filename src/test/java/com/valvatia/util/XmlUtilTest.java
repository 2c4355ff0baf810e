package com.valvatia.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class XmlUtilTest {

	/**
	 * Compares serialized text, so expected attributes must be written as the transformer writes
	 * them, in double quotes.
	 */
	private static void assertFound(String expected, IXml found) throws Exception {
		StringWriter writer = new StringWriter();
		found.writeXml(writer);
		assertTrue(writer.toString(), writer.toString().contains(expected));
	}

	@Test
	public void findElementPathRules() throws Exception {
		IXml portal = XmlUtil.parseXml("<portal><web-app id='w'/>"
				+ "<content-node uniquename='ibm.portal.Home'/>"
				+ "<content-node uniquename='wps.My Portal'><component action='create' id='c'/></content-node>"
				+ "<servlet><servlet-name>Hello</servlet-name></servlet>"
				+ "<servlet id='s'><servlet-name> Status </servlet-name></servlet></portal>");

		// "web-app" does not name portal itself, so the children are searched.
		assertFound("id=\"w\"", portal.findElement("web-app"));
		// the first step may name the element itself
		assertFound("id=\"w\"", portal.findElement("portal/web-app"));
		assertFound("id=\"c\"", portal.findElement("portal/content-node[@uniquename=wps.My Portal]"));
		// every branch is tried: the first content-node has no component
		assertFound("id=\"c\"", portal.findElement("content-node/component[@action=create]"));
		// a predicate step alone, on the trimmed text of a child
		assertFound("id=\"s\"", portal.findElement("servlet/[servlet-name=Status]"));
		// No servlet-name trims to Upload.
		assertNull(portal.findElement("servlet/[servlet-name=Upload]"));
		// Attribute values are compared whole: "wps" does not match "wps.My Portal".
		assertNull(portal.findElement("content-node[@uniquename=wps]"));
	}
}
