package com.cg.brevir.server.netdoserver.get.letak;

import com.cg.brevir.IWarPathResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

/**
 * The leaflets held on this server: the local DB cache first, then the war's letaky folder.
 */
public class LocalCompositeLetakCacheExtractor {

	static final String LETAKY_FOLDER = "/WEB-INF/letaky/";

	/**
	 * A local database cache of leaflets.
	 */
	public interface ILocalDbLetakCacheExtractor {

		/**
		 * @return the leaflet's bytes, or null when the cache does not hold it
		 */
		byte[] extract(String letakName) throws SQLException;
	}

	private final ILocalDbLetakCacheExtractor dbCache;

	private final IWarPathResolver warPathResolver;

	public LocalCompositeLetakCacheExtractor(ILocalDbLetakCacheExtractor dbCache, IWarPathResolver warPathResolver) {
		this.dbCache = dbCache;
		this.warPathResolver = warPathResolver;
	}

	/**
	 * @return the leaflet's bytes, or null when neither holds it
	 */
	public byte[] extract(String letakName) throws SQLException, IOException {
		byte[] result = dbCache.extract(letakName);
		if (result == null) {
			String path = warPathResolver.getRealPath(LETAKY_FOLDER + letakName);
			if (path != null && new File(path).isFile()) {
				result = Files.readAllBytes(new File(path).toPath());
			}
		}
		return result;
	}
}
