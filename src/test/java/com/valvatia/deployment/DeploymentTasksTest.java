package com.valvatia.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs the targets of example/build.xml on a copy of its inputs, as Ant runs them.
 */
public class DeploymentTasksTest {

	/** each element under the root, by its own text or its first child's */
	private static final String OUTLINE = "/*/*/text()[normalize-space()] | /*/*/*[1]";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File out() {
		return new File(tmp.getRoot(), "out");
	}

	private File webInf(String path) {
		return new File(out(), "WebContent/WEB-INF/" + path);
	}

	private Project project(String... properties) {
		Project project = new Project();
		project.init();
		// Surefire sets the system property basedir to the Maven project's folder
		project.setBaseDir(new File("example").getAbsoluteFile());
		project.setUserProperty("out", out().getPath());
		for (int i = 0; i < properties.length; i += 2) {
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		ProjectHelper.configureProject(project, new File("example/build.xml"));
		return project;
	}

	/** the trimmed texts of the nodes that the XPath selects */
	private static List<String> select(File file, String xpath) throws Exception {
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, new InputSource(file.getPath()), XPathConstants.NODESET);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			texts.add(nodes.item(i).getTextContent().trim());
		}
		return texts;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** the generated-descriptor comment, and the root's namespace only, declared once */
	private static void assertGenerated(File file) throws Exception {
		String content = read(file);
		assertTrue(content, content.contains("<!-- AUTOMATICALLY GENERATED DEPLOYMENT DESCRIPTOR - DO NOT EDIT -->"));
		assertEquals(content, content.indexOf("xmlns"), content.lastIndexOf("xmlns"));
	}

	@Test
	public void decodeSetsPassword() {
		Project project = project();
		project.executeTarget("decode");
		assertEquals("secret", project.getProperty("password"));

		project = project("obscured", "c2VjcmV0");
		project.executeTarget("decode");
		assertEquals("secret", project.getProperty("password"));

		// not Base64: the build goes on with an empty password
		project = project("obscured", "not base64!");
		project.executeTarget("decode");
		assertEquals("", project.getProperty("password"));
	}

	@Test
	public void addServletOnce() throws Exception {
		Project project = project();
		project.executeTarget("prepare");
		project.executeTarget("addservlet");

		File webXml = webInf("bin/deployment/standalone.web.xml");
		assertEquals(Arrays.asList("Example", "Example portlet project", "Hello", "Status", "Report", "Hello", "Report"), select(webXml, OUTLINE));
		assertEquals(Arrays.asList("Report", "com.example.ReportServlet", "1"), select(webXml, "/*/*[5]/*"));
		assertEquals(Arrays.asList("Report", "/report"), select(webXml, "/*/*[7]/*"));
		assertGenerated(webXml);

		String written = read(webXml);
		project.executeTarget("addservlet");
		assertEquals(written, read(webXml));

		// a missing web.xml is logged, the build goes on
		assertTrue(webXml.delete());
		project.executeTarget("addservlet");
	}

	@Test
	public void descriptorsMergeTemplateAndExtensions() throws Exception {
		Project project = project();
		project.executeTarget("prepare");
		project.executeTarget("descriptors");

		assertEquals(Arrays.asList("Example", "Example portlet project", "Log", "Hello", "Status", "Upload", "Hello", "Upload"), select(webInf("web.xml"), OUTLINE));
		assertGenerated(webInf("web.xml"));
		assertEquals(Arrays.asList("Orders", "Customers", "user.name.given"), select(webInf("portlet.xml"), OUTLINE));
		assertGenerated(webInf("portlet.xml"));
	}

	@Test
	public void descriptorsWithoutExtensionsOrTemplate() throws Exception {
		Project project = project();
		project.executeTarget("prepare");
		assertTrue(webInf("bin/deployment/extensions/web/upload.xml").delete());
		assertTrue(webInf("bin/deployment/extensions/web").delete());
		project.executeTarget("descriptors");
		assertEquals(Arrays.asList("Example", "Example portlet project", "Hello", "Status", "Hello"), select(webInf("web.xml"), OUTLINE));

		assertTrue(webInf("bin/deployment/standalone.web.xml").delete());
		try {
			project.executeTarget("descriptors");
			fail("a missing template must fail the build");
		}
		catch (BuildException expected) {
			// expected
		}
	}

	@Test
	public void qaXmlAccessFillsTemplate() throws Exception {
		Project project = project();
		project.executeTarget("prepare");
		project.executeTarget("qaxmlaccess");

		File script = new File(out(), "xmlaccess.xml");
		assertEquals(Arrays.asList("com.valvatia.portlet.WebAppRunner_Example.webmod"), select(script, "/request/portal/web-app/@uid"));
		assertEquals(Arrays.asList("locate", "com.valvatia.portlet.WebAppRunner_Example"), select(script, "/request/portal/web-app/portlet-app/@action | /request/portal/web-app/portlet-app/@uid"));
		assertEquals(1, select(script, "//portlet-app/access-control").size());
		List<String> names = select(script, "//portlet-app/portlet[access-control]/@name");
		assertEquals(3, names.size());
		assertTrue(names.containsAll(Arrays.asList("Orders", "Customers", "Invoices")));
		assertEquals(Arrays.asList("portlet0", "portlet1", "portlet2"), select(script, "//portlet-app/portlet/@objectid"));
		assertEquals(Arrays.asList("wps.My Portal", "example.page"), select(script, "/request/portal/content-node/@uniquename"));
		assertEquals(Arrays.asList("portlet0", "portlet2"), select(script, "//component[@orientation='H']/component[1]/component/portletinstance/@portletref"));
		assertEquals(Arrays.asList("portlet1"), select(script, "//component[@orientation='H']/component[2][@ordinal='100']/component/portletinstance/@portletref"));
	}

	@Test
	public void qaXmlAccessLeavesNonStandardScript() throws Exception {
		Project project = project("standardPortlet", "false");
		project.executeTarget("prepare");
		project.executeTarget("qaxmlaccess");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		assertTrue(factory.newDocumentBuilder().parse(new File("example/project/xmlaccess.xml"))
				.isEqualNode(factory.newDocumentBuilder().parse(new File(out(), "xmlaccess.xml"))));
	}

	@Test
	public void qaXmlAccessFailsBeforeWriting() throws Exception {
		Project project = project("standardPortlet", "false");
		project.executeTarget("prepare");
		File script = new File(out(), "xmlaccess.xml");
		Files.write(script.toPath(), "<request>".getBytes(StandardCharsets.UTF_8));
		try {
			project.executeTarget("qaxmlaccess");
			fail("a template that can't be read must fail the build");
		}
		catch (BuildException expected) {
			assertEquals("<request>", read(script));
		}

		project = project();
		project.executeTarget("prepare");
		assertTrue(webInf("models/qa_deployment").renameTo(webInf("models/moved")));
		try {
			project.executeTarget("qaxmlaccess");
			fail("a missing models folder must fail the build");
		}
		catch (BuildException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("qa_deployment"));
		}
	}

	@Test
	public void qaXmlAccessWithoutPortalConfig() throws Exception {
		Project project = project();
		project.executeTarget("prepare");
		QaXmlAccessGenerator task = new QaXmlAccessGenerator();
		task.setProject(project);
		task.setProjectName("Example");
		task.setProjectLocation(out().getPath());
		task.setStandardPortlet(true);
		task.setXmlAccessTemplate(new File(out(), "xmlaccess.xml").getPath());
		task.execute();
		assertEquals(Arrays.asList("ibm.portal.Home", "example.page"), select(new File(out(), "xmlaccess.xml"), "/request/portal/content-node/@uniquename"));
	}
}
