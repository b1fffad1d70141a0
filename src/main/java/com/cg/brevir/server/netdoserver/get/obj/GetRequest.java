package com.cg.brevir.server.netdoserver.get.obj;

import java.util.Arrays;

/**
 * A NetDo GET: the db file, the table, the requested columns and their values; key columns carry
 * the values looked up, the others null.
 */
public class GetRequest {

	private final String db;

	private final String table;

	private final String[] columns;

	private final Object[] values;

	public GetRequest(String db, String table, String[] columns, Object[] values) {
		this.db = db;
		this.table = table;
		this.columns = columns;
		this.values = values;
	}

	public String getDb() {
		return db;
	}

	public String getTable() {
		return table;
	}

	public String[] getColumns() {
		return columns;
	}

	public Object[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return String.format("GetRequest[%s|%s|%s|%s]", db, table, Arrays.toString(columns), Arrays.toString(values));
	}
}
