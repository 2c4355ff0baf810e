package com.valvatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates, parses and writes IXml elements over the JDK's DOM.
 */
public class XmlUtil {

	/**
	 * The DTD feature is known to Xerces-based parsers such as the JDK's; others throw
	 * ParserConfigurationException.
	 */
	private static DocumentBuilderFactory factory(boolean namespaceAware) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// never fetch an external DTD
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	static Element createElement(Document doc, String name, String prefix, String ns) {
		// With a null prefix, ns becomes the default namespace of the element.
		return doc.createElementNS(ns, prefix == null ? name : prefix + ":" + name);
	}

	/**
	 * @return a new element, in a new document, with no namespace
	 */
	public static IXml create(String name) {
		return create(name, null, null);
	}

	/**
	 * @param prefix null for the default namespace
	 * @return a new element in a new document
	 */
	public static IXml create(String name, String prefix, String ns) {
		try {
			Document doc = factory(true).newDocumentBuilder().newDocument();
			// The new element is the document's root.
			return new XmlElement((Element) doc.appendChild(createElement(doc, name, prefix, ns)));
		}
		catch (ParserConfigurationException e) {
			// Unchecked, since create declares no exceptions.
			throw new WrappedException(e);
		}
	}

	/**
	 * @return the root element, parsed with namespaces
	 */
	public static IXml parseXml(Reader reader) throws IOException {
		return parseXml(reader, true);
	}

	/**
	 * @return the root element
	 * @throws IOException if the input can't be read or is not well-formed
	 */
	public static IXml parseXml(Reader reader, boolean namespaceAware) throws IOException {
		try {
			// Characters come from the reader, so the encoding named in the XML declaration has no
			// effect.
			return new XmlElement(factory(namespaceAware).newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
		}
		catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		catch (SAXException e) {
			throw new IOException(e);
		}
	}

	public static IXml parseXml(String xml) throws IOException {
		return parseXml(new StringReader(xml));
	}

	/**
	 * Writes an XML declaration, the comment, then the element to the file.
	 */
	public static void write(IXml xml, File file, boolean indent, String comment) throws IOException {
		// UTF-8 matches the declaration that write puts first. Opening truncates any existing
		// file.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			((XmlElement) xml).write(writer, indent, comment);
		}
		finally {
			// Closed even when writing fails.
			writer.close();
		}
	}
}
