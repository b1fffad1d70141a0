/*
 * Reads the File entries of a manifest XML element and returns their names sorted by the numeric
 * Order attribute, as an array or as a lazy stream. Both methods run the same query and sort. For
 * Orders 2 and 1, the name with Order 1 comes first.
 */
package com.cg.brevir.grinder.adaptor;

import com.cg.brevir.support.XmlHelper;

import cz.cgm.saplicensing.support.NodeLists;

import java.io.IOException;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FileManifestAdaptor {
	
	private final Element element;
	
	public FileManifestAdaptor(Element element) {
		this.element = element;
	}
	
	public String[] getOrderedFilenameList() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		// "//File" is evaluated from the document root, so it matches every File in the element's
		// document.
		NodeList nodeList = XmlHelper.selectFromXml(element, "//File");
		String[] result = NodeLists.NodeListStream(nodeList)
				.map(n -> new FileManifestFileAdaptor((Element) n))
				.sorted ( Comparator.comparingInt( FileManifestFileAdaptor::getOrder ) )
				.map( fmf -> fmf.getFilename() )
				.toArray(String[]::new);
		return result;
	}


	public Stream<String> getOrderedFilenameStream() throws SAXException, ParserConfigurationException, XPathExpressionException, IOException {
		NodeList nodeList = XmlHelper.selectFromXml(element, "//File");
		// The XPath query runs here, but parsing and sorting wait until the caller runs a terminal
		// operation, so a bad Order attribute only fails at that point.
		Stream<String> result = NodeLists.NodeListStream(nodeList)
				.map(n -> new FileManifestFileAdaptor((Element) n))
				.sorted ( Comparator.comparingInt( FileManifestFileAdaptor::getOrder ) )
				.map( fmf -> fmf.getFilename() )
				;
		return result;
	}

}
