package com.cg.brevir.server.netdoserver.get.letak;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads leaflets by GET on baseUrl + name; serves both the LSM blob store and the server of
 * missing leaflets.
 */
public class HttpLetakDownloader implements ILsmBlobDownloader, CompositLetakExtractor.ILetakDownloader {

	private static final Logger log = LoggerFactory.getLogger(HttpLetakDownloader.class);

	private final String baseUrl;

	public HttpLetakDownloader(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return the body of a 200 answer, null for 404; any other status throws IOException
	 */
	@Override
	public byte[] download(String letakName) throws IOException {
		log.debug(String.format("+download|%s%s", baseUrl, letakName));
		try (CloseableHttpClient httpClient = HttpClients.createDefault();
				CloseableHttpResponse response = httpClient.execute(new HttpGet(baseUrl + letakName))) {
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_NOT_FOUND) {
				return null;
			}
			if (status != HttpStatus.SC_OK) {
				throw new IOException(String.format("Stažení %s%s selhalo: %d", baseUrl, letakName, status));
			}
			return EntityUtils.toByteArray(response.getEntity());
		}
	}
}
