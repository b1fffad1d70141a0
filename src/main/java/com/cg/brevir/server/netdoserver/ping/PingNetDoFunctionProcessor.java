/*
 * Answers a Ping SOAP call by writing an envelope whose body holds one empty PingResponse element
 * in the NetDo namespace.
 */
package com.cg.brevir.server.netdoserver.ping;

import com.cg.brevir.server.IWebRequestProcessor;
import com.cg.brevir.server.netdoserver.obj.NetDoResponse;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Answers a Ping with an empty PingResponse; the request body is not read.
 */
public class PingNetDoFunctionProcessor implements IWebRequestProcessor {

	@Override
	public void process(InputStream is, OutputStream buffer, String encoding) throws XMLStreamException {
		XMLStreamWriter writer = NetDoResponse.startEnvelope(buffer, encoding);
		writer.writeEmptyElement("", "PingResponse", NetDoResponse.NETDO_NS);
		// The namespace declaration must follow writeEmptyElement so it lands on PingResponse
		// itself, giving the exact element the Ping test looks for.
		writer.writeDefaultNamespace(NetDoResponse.NETDO_NS);
		NetDoResponse.endEnvelope(writer);
	}

	/**
	 * Nothing is opened here, so closing has nothing to release.
	 */
	@Override
	public void close() {}
}
