/*
 * Wraps one JSON catalogue object and reads its fields on each call. The string getters use
 * optString, so a missing key gives an empty string, while the error code must be present. The
 * file list comes back as a stream of FileAdaptor wrappers.
 */
package com.cg.brevir.grinder.adaptor;

import cz.cgm.saplicensing.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogueAdaptor {

	private final JSONObject obj;

	public CatalogueAdaptor(JSONObject obj) {
		this.obj = obj;
	}
	
	public Stream<FileAdaptor> getFileList(){
		Stream<FileAdaptor> result;
		JSONArray catalogueArray = obj.optJSONArray("fileList");
		// A missing or non-array "fileList" gives an empty stream, so callers can stream it
		// without a null check.
		if (catalogueArray != null)
			result = JSONArrays.JSONObjectStream(catalogueArray).map(FileAdaptor::new);
		else 
			result = Stream.empty();	
		return result;
	}
	
	public String getCode() {
		String result = obj.optString("code");
		return result;
	}

	public String getFormat() {
		String result = obj.optString("format");
		return result;
	}

	public String getLocalVersion() {
		String result = obj.optString("localVersion");
		return result;
	}

	public String getGeneration() {
		String result = obj.optString("generation");
		return result;
	}

	public String getValidOn() {
		String result = obj.optString("validOn");
		return result;
	}

	public String getErrorMessage() {
		String result = obj.optString("errorMessage");
		return result;
	}

	public int getErrorCode() {
		// getInt throws JSONException when "errorCode" is absent or not numeric, unlike the
		// optString getters.
		int result = obj.getInt("errorCode");
		return result;
	}

}
