/*
 * Sends requests to the catalogue endpoint over HTTP with Apache HttpClient and authenticates each
 * one with a Basic header built from fixed credentials. sendPost posts raw XML bytes to
 * GRINDER_URL and returns the reply body as text, and downloadFile GETs a FileAdaptor's href and
 * returns the body bytes. Each call builds and closes its own client, and I/O failures are logged
 * and rethrown.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.FileAdaptor;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class PosterImpl implements IPoster {
    static final String DEFAULT_USER = "USER_PLACEHOLDER";
    static final String DEFAULT_PASS = "PASSWORD_PLACEHOLDER";
    /**
     * Read once when the class is initialised, so setting the brevir.grinderUrl system property
     * afterwards has no effect.
     */
    static final String GRINDER_URL = System.getProperty("brevir.grinderUrl", "https://grinder.example:8443/grinder/rest/common/askCatalogue");

    private static final Logger log = LoggerFactory.getLogger(PosterImpl.class);

    @Override
    public String sendPost(byte[] requestData) throws Exception {
        log.info(String.format("+sendPost|%d", requestData.length));
        log.debug(new String(requestData, StandardCharsets.UTF_8));

        HttpPost post = new HttpPost(GRINDER_URL);
        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(requestData);
        post.setEntity(byteArrayEntity);
        post.setHeader("Content-Type", "application/xml;charset=utf-8");

        String auth = DEFAULT_USER + ":" + DEFAULT_PASS;
        // Credentials are joined as user:pass, encoded as ISO-8859-1 bytes and then
        // Base64-encoded, the usual form of the Basic scheme.
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        String authHeader = "Basic " + new String(encodedAuth);
        post.setHeader("Authorization", authHeader);
        // setHeader replaces the earlier value, so only one Content-Type header is sent.
        post.setHeader("Content-Type", "application/xml;charset=utf-8");

        final String result;
        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            // Resources close in reverse order, the response first and then the client, so the
            // body must be read inside this block.
            try (httpClient; CloseableHttpResponse response = httpClient.execute(post)) {
                // The body is returned for any HTTP status, and only I/O failures raise; the text
                // is decoded using the charset that the response declares.
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (IOException e) {
            log.error(String.format("Selhal http post %s", e.getMessage()));
            e.printStackTrace();
            // Rethrown so the caller sees the failure after it is logged; exceptions that are not
            // IOException skip this log.
            throw e;
        }

        log.info(String.format("-sendPost|%d|%d", requestData.length, result.length()));
        log.debug(result);
        return result;
    }

    @Override
    public byte[] downloadFile(FileAdaptor file) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        log.info(String.format("+downloadFile|%s|%s|%s|%s|%s|%s|%s|%d",
                file,
                file.getFileName(),
                file.getGeneration(),
                file.getHref(),
                file.getMd5(),
                file.getOrder(),
                file.getVersion(),
                file.getSize()));

        // The href is used as given, with the same Basic credentials as sendPost.
        HttpGet get = new HttpGet(file.getHref());
        get.setHeader("Content-Type", "application/xml;charset=utf-8");

        String auth = DEFAULT_USER + ":" + DEFAULT_PASS;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        String authHeader = "Basic " + new String(encodedAuth);
        get.setHeader("Authorization", authHeader);
        get.setHeader("Content-Type", "application/xml;charset=utf-8");

        final byte[] result;
        try {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            try (httpClient; CloseableHttpResponse response = httpClient.execute(get)) {
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                // Copies the whole body into memory, so the array length equals the downloaded
                // length; it is not checked against getSize or getMd5 here.
                ByteStreams.copy(response.getEntity().getContent(), resultStream);
                result = resultStream.toByteArray();
            }
        } catch (IOException e) {
            log.error(String.format("Selhal http download %s", e.getMessage()));
            e.printStackTrace();
            throw e;
        }

        // result.toString() on a byte array logs its type and identity hash, not its contents.
        log.info(String.format("-downloadFile|%s|%s|%s|%s|%s|%s|%s|%d|%s",
                file,
                file.getFileName(),
                file.getGeneration(),
                file.getHref(),
                file.getMd5(),
                file.getOrder(),
                file.getVersion(),
                file.getSize(),
                result.toString()));
        return result;
    }
}
