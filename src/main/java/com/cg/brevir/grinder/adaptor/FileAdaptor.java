/*
 * Wraps one JSON entry from a catalogue's fileList. The string fields default to an empty string
 * when their key is missing.
 */
package com.cg.brevir.grinder.adaptor;

import org.json.JSONObject;

public class FileAdaptor {

	JSONObject obj;
	
	public FileAdaptor(JSONObject obj) {
		this.obj = obj;
	}

	public String getHref() {
		String result = obj.optString("href");
		return result;
	}

	public String getMd5() {
		String result = obj.optString("md5");
		return result;
	}

	public String getVersion() {
		String result = obj.optString("version");
		return result;
	}

	public String getGeneration() {
		String result = obj.optString("generation");
		return result;
	}

	public String getFileName() {
		String result = obj.optString("fileName");
		return result;
	}

	public int getOrder() {
		// order and size use getInt, which throws JSONException if the key is missing or not a
		// number.
		int result = obj.getInt("order");
		return result;
	}

	public int getSize() {
		int result = obj.getInt("size");
		return result;
	}
	
	
	
}
