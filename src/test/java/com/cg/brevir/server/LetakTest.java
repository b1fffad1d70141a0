/*
 * Checks the order in which a NetDo GET on letak.db3 looks for a leaflet: the PostgreSQL cache,
 * then the war's WEB-INF/letaky folder, then the LSM store, then the download server. Both HTTP
 * stores are served by one local HttpServer on a free port, and each answer is decoded from the
 * Base64 value in the response.
 */
package com.cg.brevir.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cg.brevir.IWarPathResolver;
import com.cg.brevir.TestSupport;
import com.cg.brevir.server.netdoserver.get.letak.HttpLetakDownloader;
import com.cg.brevir.server.netdoserver.get.letak.PgLetakCacheExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LetakTest {

	/**
	 * Captures the content of the first Base64 value; when there is none, the leaflet was not
	 * found.
	 */
	private static final Pattern BASE64_VALUE = Pattern.compile("<Value type=\"Base64\">([^<]*)</Value>");

	@Rule
	public TemporaryFolder war = new TemporaryFolder();

	private final DataSource pgds = TestSupport.pgDataSource();

	private HttpServer server;

	/** Serves each folder's leaflets from a map: 404 for others, 500 for "broken.pdf". */
	private void serve(String folder, Map<String, String> letaky) {
		server.createContext(folder, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(folder.length());
			// broken.pdf gets 500 with an empty body, and any name not in the map gets 404.
			int status = name.equals("broken.pdf") ? 500 : letaky.containsKey(name) ? 200 : 404;
			byte[] body = letaky.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
			// For HttpServer, -1 means no response body, while 0 would mean a chunked body of
			// unknown length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static String letak(ProcessorFactory factory, String name) throws Exception {
		String response = TestSupport.netDoGet(factory, "letak.db3", "letak", "name", name, "content");
		Matcher matcher = BASE64_VALUE.matcher(response);
		if (!matcher.find()) {
			// Whatever file name the request used, the answering database is reported as
			// letak_online.db3.
			assertTrue(response, response.contains("<Get database=\"letak_online.db3\" found=\"false\">"));
			return null;
		}
		assertTrue(response, response.contains("<Get database=\"letak_online.db3\" found=\"true\">"));
		return new String(Base64.getDecoder().decode(matcher.group(1)), StandardCharsets.UTF_8);
	}

	@Test
	public void leafletComesFromTheFirstStoreThatHoldsIt() throws Exception {
		IWarPathResolver warPathResolver = path -> new File(war.getRoot(), path).getPath();
		ProcessorFactoryTest.createBrevirDb3(warPathResolver, Db3SourceEnum.SOURCE_ONLINE, "2022-05-01", "online.pdf");
		TestSupport.execute(pgds, "DELETE FROM brevir.letak");
		// db.pdf and both.pdf live in the database and both.pdf and war.pdf in the war folder, so
		// both.pdf shows which of the two wins.
		for (String name : new String[] { "db.pdf", "both.pdf" }) {
			TestSupport.execute(pgds, "INSERT INTO brevir.letak (name,content) VALUES (?,?)", name, ("db " + name).getBytes(StandardCharsets.UTF_8));
		}
		File letaky = new File(warPathResolver.getRealPath("/WEB-INF/letaky"));
		letaky.mkdirs();
		for (String name : new String[] { "both.pdf", "war.pdf" }) {
			Files.writeString(new File(letaky, name).toPath(), "war " + name);
		}
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// lsm also holds war.pdf and letaky also holds lsm.pdf, so each overlap shows the earlier
		// store winning.
		serve("/lsm/", Map.of("war.pdf", "lsm war.pdf", "lsm.pdf", "lsm lsm.pdf"));
		serve("/letaky/", Map.of("lsm.pdf", "letaky lsm.pdf", "missing.pdf", "letaky missing.pdf"));
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();

		ProcessorFactory factory = new ProcessorFactory(warPathResolver, new HttpLetakDownloader(base + "/lsm/"),
				new PgLetakCacheExtractor(pgds), new HttpLetakDownloader(base + "/letaky/"), pgds);

		assertEquals("db db.pdf", letak(factory, "db.pdf"));
		assertEquals("db both.pdf", letak(factory, "both.pdf"));
		assertEquals("war war.pdf", letak(factory, "war.pdf"));
		assertEquals("lsm lsm.pdf", letak(factory, "lsm.pdf"));
		assertEquals("letaky missing.pdf", letak(factory, "missing.pdf"));
		assertEquals(null, letak(factory, "unknown.pdf"));
		// A 500 from a store comes out as an IOException instead of a not-found answer.
		assertThrows(IOException.class, () -> letak(factory, "broken.pdf"));
	}
}
