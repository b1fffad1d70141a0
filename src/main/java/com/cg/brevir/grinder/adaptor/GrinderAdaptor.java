/*
 * Wraps the top-level JSON response and offers its catalogueList entries as CatalogueAdaptor
 * wrappers.
 */
package com.cg.brevir.grinder.adaptor;

import cz.cgm.saplicensing.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrinderAdaptor {

	private final JSONObject obj;

	public GrinderAdaptor(JSONObject obj) {
		this.obj = obj;
	}
	
	public Stream<CatalogueAdaptor> getCatalogueList() {
		Stream<CatalogueAdaptor> result;
		JSONArray catalogueArray = obj.optJSONArray("catalogueList");
		if (catalogueArray != null)
			result = JSONArrays.JSONObjectStream(catalogueArray).map(CatalogueAdaptor::new);
		else
			result = null;
		return result;
	}
	
}
