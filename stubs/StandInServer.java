/*
 * Stand-in for the outside servers the program talks to, which can't be had here: the grinder
 * server, the LSM blob store and the download server of missing leaflets. A single-file JDK
 * program: java stubs/StandInServer.java PORT DATADIR
 *
 * DATADIR/grinder/VERSION/ holds the files of each catalogue version, DATADIR/lsm/ and
 * DATADIR/letaky/ the leaflets.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class StandInServer {

	private static File dataDir;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		dataDir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/grinder/rest/common/askCatalogue", StandInServer::askCatalogue);
		server.createContext("/files/", exchange -> serveFile(exchange, "/files/", "grinder"));
		server.createContext("/lsm/", exchange -> serveFile(exchange, "/lsm/", "lsm"));
		server.createContext("/letaky/", exchange -> serveFile(exchange, "/letaky/", "letaky"));
		server.start();
		System.out.println("StandInServer on port " + port + ", data " + dataDir);
	}

	/**
	 * Answers with the lowest version folder that sorts after the request's localVersion, or with
	 * the request's version and no files when none is newer.
	 */
	private static void askCatalogue(HttpExchange exchange) throws IOException {
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request)).getElementsByTagName("localVersion");
			String localVersion = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
			String[] versions = new File(dataDir, "grinder").list();
			String version = versions == null ? null : Arrays.stream(versions)
					.filter(v -> v.compareTo(localVersion) > 0).sorted().findFirst().orElse(null);

			StringBuilder fileList = new StringBuilder();
			if (version != null) {
				File[] files = new File(new File(dataDir, "grinder"), version).listFiles();
				Arrays.sort(files);
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + version + "/";
				for (int i = 0; i < files.length; i++) {
					byte[] data = Files.readAllBytes(files[i].toPath());
					String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
					fileList.append(i == 0 ? "" : ",").append(String.format(
							"{\"fileName\":\"%s\",\"href\":\"%s%s\",\"order\":%d,\"size\":%d,\"md5\":\"%s\",\"version\":\"%s\",\"generation\":\"1\"}",
							files[i].getName(), base, files[i].getName(), i + 1, data.length, md5, version));
				}
			}
			String json = String.format("{\"catalogueList\":[{\"code\":\"SPC_PIL\",\"errorCode\":0,\"errorMessage\":\"\","
					+ "\"localVersion\":\"%s\",\"fileList\":[%s]}]}", version == null ? localVersion : version, fileList);
			send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			send(exchange, 500, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * GET prefix + NAME: the file NAME under DATADIR/folder, 404 when absent.
	 */
	private static void serveFile(HttpExchange exchange, String prefix, String folder) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(prefix.length());
		File file = new File(new File(dataDir, folder), name);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
