/*
 * Wraps one DOM element and carries out the IXml operations by walking its DOM nodes directly.
 * findElement splits a path into steps and searches depth first through find and matches, backing
 * out of branches that fail. The methods that add or insert children pass them through adopt, so
 * elements from another document are imported first. write prints the declaration and optional
 * comment itself, then serializes the element with a JAXP Transformer told to leave out its own
 * declaration.
 */
package com.valvatia.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * IXml over a DOM element; created by XmlUtil.
 */
class XmlElement implements IXml {

	private final Element element;

	XmlElement(Element element) {
		this.element = element;
	}

	/**
	 * Non-element nodes become null; for example, the Document above the root makes
	 * getParentElement return null.
	 */
	private static XmlElement wrap(Node node) {
		return node instanceof Element ? new XmlElement((Element) node) : null;
	}

	private static String localName(Node node) {
		String name = node.getLocalName();
		// Parsing without namespaces leaves getLocalName null, so the part after the colon is
		// used; with no colon indexOf gives -1 and substring(0) keeps the whole name, so
		// "wps:portlet" and "portlet" both give "portlet".
		return name != null ? name : node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}

	private static Element nextElement(Node node) {
		// Skips text, comment and other non-element nodes; null once none remain.
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	/**
	 * @param name the local name, or null for every child element
	 */
	private static List<Element> childElements(Node node, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || name.equals(localName(child)))) {
				children.add((Element) child);
			}
		}
		return children;
	}

	public String getNamespaceURI() {
		return element.getNamespaceURI();
	}

	public String getNamespacePrefix() {
		return element.getPrefix();
	}

	public IXml findElement(String path) {
		String[] steps = path.split("/");
		// For "portal/web-app" on a portal element, step 0 matches this element and the search
		// goes on from step 1 below it; if that finds nothing, the whole path is tried again from
		// the children, starting at step 0.
		Element found = matches(element, steps[0]) ? find(element, steps, 1) : null;
		return wrap(found != null ? found : find(element, steps, 0));
	}

	/**
	 * @return the first element below from, in document order, that matches the steps from index on
	 */
	private static Element find(Element from, String[] steps, int index) {
		if (index == steps.length) {
			return from;
		}
		// A bare predicate step tests the element already reached instead of going down a level,
		// so in "servlet/[servlet-name=Status]" it checks each matching servlet.
		if (steps[index].startsWith("[")) {
			return matches(from, steps[index]) ? find(from, steps, index + 1) : null;
		}
		for (Element child : childElements(from, null)) {
			// A child that matches the step but whose subtree fails gives null, and the next
			// sibling is tried.
			Element found = matches(child, steps[index]) ? find(child, steps, index + 1) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * @return whether the element has the step's name, if any, and meets its predicate, if any
	 */
	private static boolean matches(Element e, String step) {
		int open = step.indexOf('[');
		String name = open < 0 ? step : step.substring(0, open);
		// An empty name, as in a bare predicate step, matches any element.
		if (name.length() > 0 && !name.equals(localName(e))) {
			return false;
		}
		if (open < 0) {
			return true;
		}
		// "[@uniquename=wps.My Portal]" gives key "@uniquename" and value "wps.My Portal"; the
		// split is at the first '=', so the value may itself contain '='.
		String predicate = step.substring(open + 1, step.lastIndexOf(']'));
		String key = predicate.substring(0, predicate.indexOf('='));
		String value = predicate.substring(key.length() + 1);
		if (key.startsWith("@")) {
			// getAttribute returns "" for a missing attribute, so without hasAttribute "[@a=]"
			// would match elements that lack it.
			return e.hasAttribute(key.substring(1)) && value.equals(e.getAttribute(key.substring(1)));
		}
		for (Element child : childElements(e, key)) {
			// Trimming lets " Status " match Status.
			if (value.equals(child.getTextContent().trim())) {
				return true;
			}
		}
		return false;
	}

	public IXml addChildElement(String name) {
		return addChildElement(name, getNamespacePrefix(), getNamespaceURI());
	}

	public IXml addChildElement(String name, String prefix, String ns) {
		return wrap(element.appendChild(XmlUtil.createElement(element.getOwnerDocument(), name, prefix, ns)));
	}

	public IXml addChildElement(IXml child) {
		return wrap(element.appendChild(adopt(child)));
	}

	/**
	 * @return the child's element, or a copy of it in this document when it belongs to another
	 */
	private Node adopt(IXml child) {
		Element e = ((XmlElement) child).element;
		// importNode makes a deep copy; an element of the same document is moved, since
		// appendChild takes it from its old parent.
		return e.getOwnerDocument() == element.getOwnerDocument() ? e : element.getOwnerDocument().importNode(e, true);
	}

	public void setText(String text) {
		element.setTextContent(text);
	}

	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	public List<IXml> getChildren(String name) {
		List<IXml> children = new ArrayList<IXml>();
		for (Element child : childElements(element, name)) {
			children.add(new XmlElement(child));
		}
		return children;
	}

	public List<IXml> getChildren(String name, String ns) {
		List<IXml> children = new ArrayList<IXml>();
		for (IXml child : getChildren(name)) {
			// A null ns matches only children with no namespace.
			if (ns == null ? child.getNamespaceURI() == null : ns.equals(child.getNamespaceURI())) {
				children.add(child);
			}
		}
		return children;
	}

	public IXml getFirstChildElement() {
		return wrap(nextElement(element.getFirstChild()));
	}

	public IXml getNextSiblingElement() {
		return wrap(nextElement(element.getNextSibling()));
	}

	public IXml getParentElement() {
		return wrap(element.getParentNode());
	}

	public void insertBefore(IXml newChild, IXml refChild) {
		element.insertBefore(adopt(newChild), refChild == null ? null : ((XmlElement) refChild).element);
	}

	public IXml cloneElement() {
		// The copy belongs to the same document but has no parent until it is added.
		return wrap(element.cloneNode(true));
	}

	public void removeChildren() {
		// Removes every child node, text and comments included, not only elements.
		while (element.hasChildNodes()) {
			element.removeChild(element.getFirstChild());
		}
	}

	public void removeChildElement(IXml child) {
		element.removeChild(((XmlElement) child).element);
	}

	public void writeXml(Writer writer) throws IOException {
		write(writer, false, null);
	}

	/**
	 * Writes an XML declaration, the comment if any, then this element.
	 */
	void write(Writer writer, boolean indent, String comment) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (comment != null) {
			writer.write("<!-- " + comment + " -->\n");
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Whitespace-only text is removed from the DOM itself, so the element stays changed
			// after writing.
			if (indent) {
				// the indentation replaces the white space between elements
				removeWhitespace(element);
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			}
			transformer.transform(new DOMSource(element), new StreamResult(writer));
		}
		catch (TransformerException e) {
			// Transformer failures reach the caller as IOException, the only checked exception
			// this method declares.
			throw new IOException(e);
		}
	}

	private static void removeWhitespace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			// The sibling is read before removal because removeChild detaches the node from its
			// siblings.
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				node.removeChild(child);
			}
			else {
				removeWhitespace(child);
			}
			child = next;
		}
	}
}
