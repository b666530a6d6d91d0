/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.sterlingcommerce.baseutil;

import com.quavavex.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class SCXmlUtil {

	private SCXmlUtil() {
	}

	public static Document createDocument(String rootName) {
		try {
			Document doc = XmlUtil.getDocument();
			doc.appendChild(doc.createElement(rootName));
			return doc;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document createFromStream(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		return XmlUtil.getDocument(stream);
	}

	public static Document createFromString(String xml) throws ParserConfigurationException, SAXException, IOException {
		return XmlUtil.getDocument(xml);
	}

	public static Element getChildElement(Element parent, String name) {
		return (Element) XmlUtil.getChildNodeByName(parent, name, false);
	}
}
