package com.cg.brevir.server.dbresolution;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class Db3Manipulator {

	/**
	 * A read-only data source on the db3 file; the file is opened only when a connection is taken.
	 */
	public static DataSource getDb3DataSource(String db3FilePath) {
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(true);
		SQLiteDataSource result = new SQLiteDataSource(config);
		result.setUrl("jdbc:sqlite:" + db3FilePath);
		return result;
	}
}
