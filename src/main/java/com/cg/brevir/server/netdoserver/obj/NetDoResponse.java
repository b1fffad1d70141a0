package com.cg.brevir.server.netdoserver.obj;

import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.OutputStream;
import java.util.Base64;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The answer to a NetDo request, written as a SOAP 1.1 body:
 * &lt;NetDoResponse&gt;&lt;Get database="brevir_online.db3" found="true"&gt;&lt;Value type="String"&gt;...
 */
public class NetDoResponse {

	public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final String NETDO_NS = "http://cz.cgm.com/";

	private final GetResponse get;

	public NetDoResponse(GetResponse get) {
		this.get = get;
	}

	/**
	 * Writes the document start, the envelope and the body's start; the caller writes the body's
	 * content and ends with endEnvelope.
	 */
	public static XMLStreamWriter startEnvelope(OutputStream os, String encoding) throws XMLStreamException {
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(os, encoding);
		writer.writeStartDocument(encoding, "1.0");
		writer.writeStartElement("s", "Envelope", SOAP_NS);
		writer.writeNamespace("s", SOAP_NS);
		writer.writeStartElement("s", "Body", SOAP_NS);
		return writer;
	}

	public static void endEnvelope(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeEndDocument();
		writer.close();
	}

	/**
	 * Values in column order: type is the value's simple class name, byte[] goes as Base64 and a
	 * null value has no type.
	 */
	public void writeToXml(OutputStream os, String encoding) throws XMLStreamException {
		XMLStreamWriter writer = startEnvelope(os, encoding);
		writer.writeStartElement("", "NetDoResponse", NETDO_NS);
		writer.writeDefaultNamespace(NETDO_NS);
		writer.writeStartElement("", "Get", NETDO_NS);
		writer.writeAttribute("database", get.getDatabase());
		writer.writeAttribute("found", String.valueOf(get.getFound()));
		for (Object value : get.getValues()) {
			if (value == null) {
				writer.writeEmptyElement("", "Value", NETDO_NS);
			} else {
				boolean isBytes = value instanceof byte[];
				writer.writeStartElement("", "Value", NETDO_NS);
				writer.writeAttribute("type", isBytes ? "Base64" : value.getClass().getSimpleName());
				writer.writeCharacters(isBytes ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString());
				writer.writeEndElement();
			}
		}
		endEnvelope(writer);
	}
}
