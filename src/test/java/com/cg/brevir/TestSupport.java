/*
 * Gives the tests a PostgreSQL DataSource built the same way as the servlet's, runs parameterised
 * updates against any DataSource, and drives SOAP calls through a ProcessorFactory without a
 * servlet container. call wraps a body in a SOAP envelope, picks the processor by SOAP action,
 * runs it over in-memory UTF-8 streams and returns what it wrote; netDoGet builds the NetDo GET
 * body that call then sends.
 */
package com.cg.brevir;

import com.cg.brevir.server.BrevirServlet;
import com.cg.brevir.server.IWebRequestProcessor;
import com.cg.brevir.server.ProcessorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The PostgreSQL database of the tests (the program's settings) and SOAP calls through a
 * ProcessorFactory.
 */
public class TestSupport {

	/**
	 * The surrounding quotes are part of the value handed to createFromSoapAction.
	 */
	public static final String SOAP_PING = "\"http://cz.cgm.com/IMSQLWcfInterface/Ping\"";

	public static final String SOAP_NETDO = "\"http://cz.cgm.com/IMSQLWcfInterface/NetDo\"";

	public static DataSource pgDataSource() {
		return BrevirServlet.createPgDataSource();
	}

	public static void execute(DataSource ds, String sql, Object... params) throws SQLException {
		try (Connection con = ds.getConnection(); PreparedStatement statement = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	public static String call(ProcessorFactory factory, String soapAction, String body) throws Exception {
		String request = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
		IWebRequestProcessor processor = factory.createFromSoapAction(soapAction);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			processor.process(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), out, "utf-8");
		} finally {
			// The processor is closed even when process throws, and the exception still reaches
			// the test.
			processor.close();
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * A NetDo GET of one row by its key: the key column with its value, then the other columns.
	 */
	public static String netDoGet(ProcessorFactory factory, String db, String table, String keyColumn, String key, String... columns) throws Exception {
		StringBuilder body = new StringBuilder(String.format("<NetDo xmlns=\"http://cz.cgm.com/\"><Get db=\"%s\" table=\"%s\">", db, table));
		// The key column carries its value and a String type; the other columns are bare and name
		// what the answer should return.
		body.append(String.format("<Column name=\"%s\" type=\"String\">%s</Column>", keyColumn, key));
		for (String column : columns) {
			body.append(String.format("<Column name=\"%s\"/>", column));
		}
		return call(factory, SOAP_NETDO, body.append("</Get></NetDo>").toString());
	}
}
