package com.cg.brevir.server.netdoserver.get.letak;

import com.cg.brevir.IWarPathResolver;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks for a leaflet in turn: on this server, in the LSM blob store, then on the server of
 * missing leaflets; the first that holds it answers.
 */
public class CompositLetakExtractor {

	/**
	 * Fetches a leaflet the other stores lack.
	 */
	public interface ILetakDownloader {

		/**
		 * @return the leaflet's bytes, or null when the server does not hold it
		 */
		byte[] download(String letakName) throws IOException;
	}

	private static final Logger log = LoggerFactory.getLogger(CompositLetakExtractor.class);

	private final LocalCompositeLetakCacheExtractor localExtractor;

	private final ILsmBlobDownloader lsmDownloader;

	private final ILetakDownloader missingLetakDownloader;

	public CompositLetakExtractor(ILsmBlobDownloader lsmDownloader, LocalCompositeLetakCacheExtractor.ILocalDbLetakCacheExtractor localDbCache,
			IWarPathResolver warPathResolver, ILetakDownloader missingLetakDownloader) {
		this.localExtractor = new LocalCompositeLetakCacheExtractor(localDbCache, warPathResolver);
		this.lsmDownloader = lsmDownloader;
		this.missingLetakDownloader = missingLetakDownloader;
	}

	/**
	 * @return the leaflet's bytes, or null when no store holds it
	 */
	public byte[] extract(String letakName) throws SQLException, IOException {
		log.debug(String.format("+extract|%s", letakName));
		byte[] result = localExtractor.extract(letakName);
		if (result == null) {
			result = lsmDownloader.download(letakName);
		}
		if (result == null) {
			result = missingLetakDownloader.download(letakName);
		}
		log.debug(String.format("-extract|%s|%s", letakName, result == null ? null : result.length));
		return result;
	}
}
