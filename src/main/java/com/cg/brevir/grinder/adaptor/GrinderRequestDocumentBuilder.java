/*
 * Builds an XML catalogue request for a diff of the SPC_PIL catalogue in format xml_1, starting
 * from the version given to setLocalVersion, and writes it to a stream or a byte array. Each build
 * call creates a fresh DOM tree, so the same builder can be reused after changing the local
 * version. setLocalVersion should be called before building.
 */
package com.cg.brevir.grinder.adaptor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GrinderRequestDocumentBuilder {

	/**
	 * Stays null until setLocalVersion is called, and setTextContent(null) leaves the localVersion
	 * element empty.
	 */
	private String localVersion;

	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}

	public byte[] buildToByteArray() throws ParserConfigurationException, TransformerException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		build(output);
		// The whole document is held in memory, since build writes it into the in-memory stream
		// above.
		byte[] result = output.toByteArray();
		return result;
	}
	
	public void build(OutputStream output) throws ParserConfigurationException, TransformerException {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		docBuilder = docFactory.newDocumentBuilder();

		// root elements
		Document doc = docBuilder.newDocument();
		Element catalogueRequestElement = doc.createElement("catalogueRequest");
		Element applicationElement = doc.createElement("application");
		Element productElement = doc.createElement("product");
		productElement.setTextContent("test");
		Element catalogueListElement = doc.createElement("catalogueList");
		Element catalogueElement = doc.createElement("catalogue");
			Element codeElement = doc.createElement("code");
			codeElement.setTextContent("SPC_PIL");
			Element formatElement = doc.createElement("format");
			formatElement.setTextContent("xml_1");
			Element typeElement = doc.createElement("type");
			typeElement.setTextContent("diff");
			Element localVersionElement = doc.createElement("localVersion");
			localVersionElement.setTextContent(localVersion);
			Element validOnElement = doc.createElement("validOn");
			Element fileListElement = doc.createElement("fileList");

		// The order of the appendChild calls fixes the order of the children: code, format, type,
		// localVersion, validOn, fileList. validOn and fileList stay empty.
		catalogueElement.appendChild(codeElement);
		catalogueElement.appendChild(formatElement);
		catalogueElement.appendChild(typeElement);
		catalogueElement.appendChild(localVersionElement);
		catalogueElement.appendChild(validOnElement);
		catalogueElement.appendChild(fileListElement);
		catalogueListElement.appendChild(catalogueElement);
		
		applicationElement.appendChild(productElement);

		// The finished tree is catalogueRequest, holding application (with product "test") and
		// then catalogueList, which holds the single catalogue.
		catalogueRequestElement.appendChild(applicationElement);
		catalogueRequestElement.appendChild(catalogueListElement);

		doc.appendChild(catalogueRequestElement);

		// set up a transformer
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// A transformer made without a stylesheet copies the DOM unchanged, using default output
		// settings.
		Transformer transformer = transformerFactory.newTransformer();

		// write xml tree to output
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(output);

		// The output stream is not closed here, so the caller keeps ownership of it.
		transformer.transform(source, result);
	}
}
