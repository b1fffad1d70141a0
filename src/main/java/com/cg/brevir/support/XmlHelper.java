package com.cg.brevir.support;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM parsing and XPath selection for the grinder files and the war's config.
 */
public class XmlHelper {

	/**
	 * @return the root element of the parsed document
	 */
	public static Element parse(InputStream is) throws SAXException, ParserConfigurationException, IOException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
	}

	public static NodeList selectFromXml(Element element, String xpath) throws XPathExpressionException {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, element, XPathConstants.NODESET);
	}
}
