package com.cg.brevir.server.netdoserver.get.obj;

import java.util.Arrays;

/**
 * The answer to a NetDo GET: whether the row was found, the values in column order and the name of
 * the database that answered.
 */
public class GetResponse {

	private final Boolean found;

	private final Object[] values;

	private final String database;

	public GetResponse(Boolean found, Object[] values, String database) {
		this.found = found;
		this.values = values;
		this.database = database;
	}

	public Boolean getFound() {
		return found;
	}

	public Object[] getValues() {
		return values;
	}

	public String getDatabase() {
		return database;
	}

	@Override
	public String toString() {
		return String.format("GetResponse[%s|%s|%s]", found, database, Arrays.toString(values));
	}
}
