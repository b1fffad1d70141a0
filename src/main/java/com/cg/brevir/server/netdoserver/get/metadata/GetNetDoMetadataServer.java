/*
 * Answers a get request by reading one row by its primary key and writing the row's values back
 * into the request's values array. invoke opens a connection and gets the key and column sets from
 * the schema explorer. generateSql builds the SELECT, setupCommandParams binds the key values, and
 * on a hit updateRow copies the non-key columns. For the online source, patchManifestOnline then
 * sets the manifest "online" value to "1". The response carries the found flag, the values and a
 * database file name built from the source and the request's db name. getCreateDate separately
 * reads the manifest createDate.
 */
package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.server.Db3SourceEnum;
import com.cg.brevir.server.dbresolution.Db3DatabaseSourcePathResolver;
import com.cg.brevir.server.dbresolution.obj.Db3TypeEnum;
import com.cg.brevir.server.netdoserver.IGetNetDoServer;
import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;
import com.cg.brevir.server.schema.TableInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetNetDoMetadataServer implements IGetNetDoServer {

	private static final Logger log = LoggerFactory.getLogger(GetNetDoMetadataServer.class);
	private final DataSource ds;
	private final ISchemaExplorer schemaExplorer;
	private final Db3SourceEnum source;

	public GetNetDoMetadataServer(DataSource ds, Db3SourceEnum source, ISchemaExplorer schemaExplorer) {
		this.source = source;
		this.ds = ds;
		this.schemaExplorer = schemaExplorer;
	}

	@Override
	public GetResponse invoke(GetRequest input) throws SQLException {
		log.debug(String.format("+invoke|%s", input));
		// This array carries the key values in and the row values out; it is filled in place and
		// then passed to the response.
		Object[] values = input.getValues();

		// The schema lookup and the row read share this connection, which is closed in the finally
		// block even if either of them throws.
		Connection con = ds.getConnection();
		Boolean res;
		try {
			TableInfo tableInfo = schemaExplorer.getTableInfo(input.getTable(), con);
			res = readRecordFromDb(con, input.getTable(), tableInfo, input.getColumns(), values);
		} finally {
			con.close();
		}

		Db3TypeEnum db3Type = Db3DatabaseSourcePathResolver.db3TypeFromFileName(input.getDb());
		String database = Db3DatabaseSourcePathResolver.buildDatabaseFileName(source, db3Type);
		// Patching runs after the read, so it overrides the stored value; it also runs when no row
		// was found, in which case it acts on the request's own values.
		patchManifestOnline(input, values);

		GetResponse result = new GetResponse(res, values, database);
		log.debug(String.format("-invoke|%s", result));
		return result;
	}

	/**
	 * Pro online zdroj nastavi v manifestu hodnotu vlastnosti "online" na "1".
	 */
	private void patchManifestOnline(GetRequest input, Object[] values) {
		if (source == Db3SourceEnum.SOURCE_ONLINE && "manifest".equals(input.getTable())) {
			int propertyColPos = Arrays.asList(input.getColumns()).indexOf("property");
			int valueColPos = Arrays.asList(input.getColumns()).indexOf("value");
			// Both column names must be present, because indexOf returns -1 for a missing name and
			// indexing values with it would throw.
			if (propertyColPos >= 0 && valueColPos >= 0
					&& "online".equals(values[propertyColPos])) {
				values[valueColPos] = "1";
			}
		}
	}

	/**
	 * Returns whether the query found at least one row; only the first row is copied into values.
	 */
	private boolean readRecordFromDb(Connection con, String table, TableInfo tableInfo, String[] columns, Object[] values) throws SQLException {
		String sql = generateSql(table, columns, tableInfo);

		PreparedStatement statement = con.prepareStatement(sql);
		boolean result;
		try {
			setupCommandParams(columns, values, tableInfo, statement);
			ResultSet resultSet = statement.executeQuery();
			try {
				result = resultSet.next();

				if (result) {
					updateRow(columns, values, tableInfo, resultSet);
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return result;
	}

	private void updateRow(String[] columns, Object[] values, TableInfo tableInfo, ResultSet resultSet) throws SQLException {
		ResultSetMetaData metadata = resultSet.getMetaData();

		// Result columns line up with request columns by position (i + 1) because generateSql
		// selects them in the same order. Key columns keep the request's values, and columns
		// missing from the table come back as NULL, so their values become null.
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			boolean isPk = tableInfo.isPkColumn(column);
			if (!isPk) {
				Object value = resultSet.getObject(i + 1);
				int columnType = metadata.getColumnType(i + 1);
				values[i] = updateValue(value, columnType);
			}
		}
	}

	/**
	 * Only FLOAT columns are converted; VARCHAR and every other type are returned unchanged.
	 */
	private Object updateValue(Object value, int columnType) {
		Object result;
		switch (columnType) {
			case Types.VARCHAR:
				result = value;
				break;
			case Types.FLOAT:
				// Truncates toward zero, e.g. 2.9 becomes 2; NULL stays null.
				result = value == null ? null : ((Double)value).intValue();
				break;
			default:
				result = value;
				break;
		}
		return result;
	}

	/**
	 * Binds the value of each request column that is a key column. Strings are bound as they are,
	 * and Integers are bound as their decimal text, so 42 is sent as "42". A null or any other
	 * type throws IllegalStateException before the query runs. Parameter positions depend on
	 * getPkColumns iterating in the same order here as in generateSql.
	 */
	private void setupCommandParams(String[] columns, Object[] values, TableInfo tableInfo, PreparedStatement statement) throws SQLException {
		int paramCounter = 0;
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			boolean isPk = tableInfo.isPkColumn(column);
			if (isPk) {
				// Parameters are numbered from 1 in the order generateSql writes the key columns.
				paramCounter = new ArrayList<>(tableInfo.getPkColumns()).indexOf(column.toUpperCase()) + 1;
				Object value = values[i];
				if(value == null) {
					throw new IllegalStateException(String.format("Sloupec %s je null", column));
				}
				if (value instanceof String) {
					statement.setString(paramCounter, (String) value);
				} else if (value instanceof Integer) {
					statement.setString(paramCounter, value.toString());
				} else {
					throw new IllegalStateException(String.format("Pro sloupec %s je neznnámý typ %s", column, value.getClass()));
				}
			}
		}

	}

	/**
	 * Example: columns {"id","name","extra"}, key column ID, and no EXTRA column in the table give
	 * SELECT id,name,NULL AS "extra" FROM t WHERE ID=?. The table name and existing column names
	 * are written unquoted, and key conditions are joined with AND. A table with no key columns,
	 * which includes an unknown table, throws IllegalArgumentException.
	 */
	private String generateSql(String table, String[] columns, TableInfo tableInfo) {
		StringBuffer sqlbuilder = new StringBuffer();
		sqlbuilder.append("SELECT ");

		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			if (i != 0) {
				sqlbuilder.append(",");
			}

			if (tableInfo.existsColumn(column)) {
				sqlbuilder.append(column);
			} else {
				sqlbuilder.append("NULL AS " + quoteIdentifier(column));
			}
		}

		sqlbuilder.append(" FROM ");
		sqlbuilder.append(table);
		sqlbuilder.append(" WHERE ");
		int condCounter = 0;
		for (String pkColumn : tableInfo.getPkColumns()) {
			if (condCounter++ > 0) {
				sqlbuilder.append(" AND ");
			}
			sqlbuilder.append(pkColumn);
			sqlbuilder.append("=?");
		}
		if (condCounter == 0) {
			throw new IllegalArgumentException(String.format("Tabulka %s nemá primární klíč nebo neexistuje", table));
		}

		String result = sqlbuilder.toString();
		return result;
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns the first createDate value from the manifest table, or "" when there is no such row
	 * or the value is SQL NULL.
	 */
	public String getCreateDate() throws SQLException {
		String result = null;

		Connection con = ds.getConnection();
		try {
			Statement statement = con.createStatement();
			try {
				ResultSet rs = statement.executeQuery("SELECT value FROM manifest WHERE property='createDate'");
				try {
					if (rs.next()) {
						result = rs.getString(1);
						if (rs.wasNull()) {
							result = null;
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				statement.close();
			}
		} finally {
			con.close();
		}

		if (result == null) {
			result = "";
		}
		return result;
	}


}
