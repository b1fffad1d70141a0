/*
 * Reads a table's primary-key columns and its other columns through JDBC DatabaseMetaData,
 * restricted to the current schema. All names are upper-cased. Key columns go into one set and the
 * remaining columns into the other, and both sets are wrapped in a TableInfo.
 */
package com.cg.brevir.server.schema;

import com.cg.brevir.server.netdoserver.get.metadata.ISchemaExplorer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgSchemaExplorer implements ISchemaExplorer {

	private static final Logger log = LoggerFactory.getLogger(PgSchemaExplorer.class);

	private final DataSource ds;

	public PgSchemaExplorer(DataSource ds) {
		this.ds = ds;
	}

	/**
	 * Zjistí PK a ostatní sloupce pro danou tabulku.
	 * @param table tabulka
	 * @return PK sloupce a ostatní sloupce tabulky
	 */
	@Override
	public TableInfo getTableInfo(String table, Connection con) throws SQLException {
		log.debug(String.format("+getTableInfo|%s", table));
		Set<String> pkColumns = new HashSet<>();
		Set<String> valueColumns = new HashSet<>();

		// The con argument is not used; the metadata comes from a separate connection taken from
		// the data source and closed before returning.
		Connection connection = ds.getConnection();
		try {
			DatabaseMetaData databaseMetaData = connection.getMetaData();
			// Only the connection's current schema (none for db3) and this very table are read.
			String schema = connection.getSchema();
			String escape = databaseMetaData.getSearchStringEscape();
			// getColumns treats the table name as a LIKE pattern, so the escape string, "_" and
			// "%" are escaped first; with escape "\", "my_tab" becomes "my\_tab" and no longer
			// matches a table such as "myxtab". getPrimaryKeys takes a plain name, so it gets the
			// raw table.
			String tablePattern = table.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
			ResultSet primaryKeys = databaseMetaData.getPrimaryKeys(null, schema, table);
			try {
				while (primaryKeys.next()) {
					String primaryKeyColumnName = primaryKeys.getString("COLUMN_NAME");
					pkColumns.add(primaryKeyColumnName.toUpperCase());
				}
			} finally {
				primaryKeys.close();
			}

			ResultSet columns = databaseMetaData.getColumns(null, schema, tablePattern, null);
			try {
				while (columns.next()) {
					String columnName = columns.getString("COLUMN_NAME").toUpperCase();
					// Keys are read first so that this filter leaves each column in exactly one of
					// the two sets.
					if (!pkColumns.contains(columnName)) {
						valueColumns.add(columnName);
					}
				}
			} finally {
				columns.close();
			}


		} finally {
			connection.close();
		}

		TableInfo result = new TableInfo(pkColumns, valueColumns);
		log.debug(String.format("-getTableInfo|%s|%s", table, result));
		return result;
	}
}
