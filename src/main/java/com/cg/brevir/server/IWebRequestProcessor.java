/*
 * Contract between the servlet and a per-request handler: the servlet picks one by SOAPAction,
 * calls process once, then calls close.
 */
package com.cg.brevir.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

/**
 * Answers one SOAP request: reads the request body and writes the response body.
 */
public interface IWebRequestProcessor {

	/**
	 * encoding is the charset named in the response content type, and the servlet passes utf-8, so
	 * text written to buffer must use it.
	 */
	void process(InputStream is, OutputStream buffer, String encoding) throws XMLStreamException, InvalidCipherTextException, SQLException, CompressorException, IOException, ParseException, SAXException, ParserConfigurationException;

	void close();
}
