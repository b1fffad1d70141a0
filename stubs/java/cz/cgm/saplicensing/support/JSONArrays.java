/*
 * Stand-in for the maker's support library, which can't be had: only the member this project
 * calls.
 */
package cz.cgm.saplicensing.support;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrays {

	/**
	 * The array's items in order, each read as a JSONObject.
	 */
	public static Stream<JSONObject> JSONObjectStream(JSONArray array) {
		return IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
	}
}
