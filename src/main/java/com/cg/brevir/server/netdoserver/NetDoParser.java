/*
 * Streams the request body with StAX, collects the Get attributes and each Column's name and typed
 * value, then builds one GetRequest wrapped in a NetDoFunction. columns[i] and values[i] stay
 * paired in document order.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.obj.NetDoFunction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the NetDo GET from a SOAP request body, e.g. &lt;NetDo&gt;&lt;Get db="brevir.db3"
 * table="kl"&gt;&lt;Column name="kod" type="String"&gt;0012345&lt;/Column&gt;&lt;Column
 * name="pilid"/&gt;&lt;/Get&gt;&lt;/NetDo&gt;. A column without type has the value null.
 */
public class NetDoParser {

	public static NetDoFunction parse(InputStream is) throws XMLStreamException {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(is);
		String db = null;
		String table = null;
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		try {
			while (reader.hasNext()) {
				// Only start elements matter and nesting is not checked, so a Get or Column
				// anywhere counts; a second Get overwrites db and table.
				if (reader.next() != XMLStreamConstants.START_ELEMENT) {
					continue;
				}
				if ("Get".equals(reader.getLocalName())) {
					db = reader.getAttributeValue(null, "db");
					table = reader.getAttributeValue(null, "table");
				} else if ("Column".equals(reader.getLocalName())) {
					columns.add(reader.getAttributeValue(null, "name"));
					String type = reader.getAttributeValue(null, "type");
					// getElementText reads up to the Column's end tag and throws
					// XMLStreamException if the Column holds child elements. It runs even for
					// untyped columns, whose text is dropped.
					values.add(parseValue(type, reader.getElementText()));
				}
			}
		} finally {
			reader.close();
		}
		// A missing Get and a Get without a db attribute fail alike. A missing table attribute
		// leaves table null without an error.
		if (db == null) {
			throw new XMLStreamException("Požadavek neobsahuje Get");
		}
		GetRequest get = new GetRequest(db, table, columns.toArray(new String[0]), values.toArray());
		return new NetDoFunction(get);
	}

	private static Object parseValue(String type, String text) throws XMLStreamException {
		Object result;
		if (type == null) {
			result = null;
		} else if ("String".equals(type)) {
			// String values keep their whitespace, while Integer values are trimmed first.
			result = text;
		} else if ("Integer".equals(type)) {
			// " 42 " gives 42. Non-numeric text throws NumberFormatException, not
			// XMLStreamException.
			result = Integer.valueOf(text.trim());
		} else {
			throw new XMLStreamException(String.format("Neznámý typ %s", type));
		}
		return result;
	}
}
