package com.cg.brevir.server.netdoserver.get.letak;

import java.io.IOException;

/**
 * Fetches a leaflet from the LSM blob store.
 */
public interface ILsmBlobDownloader {

	/**
	 * @return the leaflet's bytes, or null when the store does not hold it
	 */
	byte[] download(String letakName) throws IOException;
}
