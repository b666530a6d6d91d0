package com.quavavex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers: parsing, serializing and finding child nodes. us.pelsator.sis.util.XmlUtil is the
 * same class under the engine's package name.
 */
public class XmlUtil {

	protected XmlUtil() {
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * A new document without a root element.
	 */
	public static Document getDocument() throws ParserConfigurationException {
		return newBuilder().newDocument();
	}

	public static Document getDocument(final String xml) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static Document getDocument(final InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(stream);
	}

	/**
	 * A new document whose root element is a copy of node, with its descendants when deep is set.
	 */
	public static Document getDocument(final Node node, final boolean deep) throws ParserConfigurationException {
		Document doc = getDocument();
		doc.appendChild(doc.importNode(node, deep));
		return doc;
	}

	public static String getXmlString(final Node node) {
		return getXmlString(node, false);
	}

	/**
	 * Serializes the node, with an XML declaration unless omitXmlDeclaration is set.
	 */
	public static String getXmlString(final Node node, final boolean omitXmlDeclaration) {
		return serialize(new DOMSource(node), omitXmlDeclaration, false);
	}

	/**
	 * Re-indents an XML string.
	 */
	public static String prettyPrint(final String xml) {
		return serialize(new StreamSource(new StringReader(xml)), true, true);
	}

	private static String serialize(final javax.xml.transform.Source source, final boolean omitXmlDeclaration,
			final boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(source, new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalArgumentException("Cannot serialize the XML", e);
		}
	}

	/**
	 * The first child element of parent with the given name, searching all descendants when
	 * recursive is set; null when there is none.
	 */
	public static Node getChildNodeByName(final Node parent, final String name, final boolean recursive) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (name.equals(child.getNodeName())) {
				return child;
			}
			Node found = recursive ? getChildNodeByName(child, name, true) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static Element getFirstChildElement(final Node parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) child;
			}
		}
		return null;
	}
}
