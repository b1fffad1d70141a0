/*
 * Common interface of the metadata and leaflet servers, which lets NetDoInvoker pick one per
 * request.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

/**
 * Answers one NetDo GET.
 */
public interface IGetNetDoServer {

	/**
	 * The response is built from the request's values array, which the leaflet server fills in
	 * place.
	 */
	GetResponse invoke(GetRequest input) throws SQLException, IOException, InvalidCipherTextException, CompressorException, ParserConfigurationException, SAXException;
}
