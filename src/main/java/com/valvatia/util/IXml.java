package com.valvatia.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * An element of an XML document.
 */
public interface IXml {

	/**
	 * Null for an element in no namespace.
	 */
	public String getNamespaceURI();

	/**
	 * Null when the element has no prefix.
	 */
	public String getNamespacePrefix();

	/**
	 * Finds the first element, in document order, that matches the path.
	 * Steps are separated by '/'; a step is name, name[pred] or [pred] alone, where pred is
	 * [@attr=value] for an attribute or [child=value] for the trimmed text of a child element.
	 * The first step may also name this element itself.
	 *
	 * @param path
	 * @return the element, or null if none matches
	 */
	public IXml findElement(String path);

	/**
	 * @return the new child, in the namespace of this element
	 */
	public IXml addChildElement(String name);

	/**
	 * @param prefix null for the default namespace
	 * @return the new child
	 */
	public IXml addChildElement(String name, String prefix, String ns);

	/**
	 * Adds the child, or a copy of it when it belongs to another document.
	 *
	 * @return the added child
	 */
	public IXml addChildElement(IXml child);

	/**
	 * Replaces every child of this element, child elements included, with one text node.
	 */
	public void setText(String text);

	public void setAttribute(String name, String value);

	/**
	 * @return the child elements with the local name
	 */
	public List<IXml> getChildren(String name);

	/**
	 * @return the child elements with the local name and namespace
	 */
	public List<IXml> getChildren(String name, String ns);

	/**
	 * Skips text and comment nodes; null when there is no child element.
	 */
	public IXml getFirstChildElement();

	/**
	 * Null after the last sibling element.
	 */
	public IXml getNextSiblingElement();

	/**
	 * @return the parent element, or null above the root
	 */
	public IXml getParentElement();

	/**
	 * Inserts the child, or a copy of it when it belongs to another document, before refChild.
	 *
	 * @param refChild null to append
	 */
	public void insertBefore(IXml newChild, IXml refChild);

	/**
	 * @return a deep copy of this element
	 */
	public IXml cloneElement();

	/**
	 * Removes every child node: text and comments as well as elements.
	 */
	public void removeChildren();

	/**
	 * The child must be a direct child of this element.
	 */
	public void removeChildElement(IXml child);

	/**
	 * Writes this element as a whole XML document.
	 */
	public void writeXml(Writer writer) throws IOException;
}
