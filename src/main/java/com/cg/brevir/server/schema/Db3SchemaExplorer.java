package com.cg.brevir.server.schema;

import javax.sql.DataSource;

/**
 * Reads a db3 file's columns: sqlite-jdbc answers the same JDBC metadata calls as PostgreSQL.
 */
public class Db3SchemaExplorer extends PgSchemaExplorer {

	public Db3SchemaExplorer(DataSource ds) {
		super(ds);
	}
}
