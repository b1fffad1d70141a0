/*
 * Pairs a file name with a parsed XML diff element and offers every Row element as a
 * CommandAdaptor, built lazily as the stream is consumed.
 */
package com.cg.brevir.grinder.adaptor;

import com.cg.brevir.support.XmlHelper;

import cz.cgm.saplicensing.support.NodeLists;

import java.io.IOException;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileDiffAdaptor {
	
	private final Element element;
	
	private final String fileName;
	
	public FileDiffAdaptor(String fileName, Element element) {
		this.fileName = fileName;
		this.element = element;
	}

	public String getFileName() {
		return fileName;
	}

	public Stream<CommandAdaptor> getCommandAdaptors() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		// "//Row" is an absolute XPath. It is evaluated from the root of the element's document,
		// so it matches every Row in that document and not only the descendants of element.
		NodeList nodeList = XmlHelper.selectFromXml(element, "//Row");
		Stream<CommandAdaptor> nodeStream = NodeLists.NodeListStream(nodeList)
				.map( n -> new CommandAdaptor((Element)n) );
		return nodeStream;
	}
	

}
