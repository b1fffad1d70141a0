/*
 * Looks leaflets up by exact name in the brevir.letak table, opening a fresh connection per call.
 */
package com.cg.brevir.server.netdoserver.get.letak;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * The leaflet cache in brevir.letak.
 */
public class PgLetakCacheExtractor implements LocalCompositeLetakCacheExtractor.ILocalDbLetakCacheExtractor {

	private final DataSource pgDs;

	public PgLetakCacheExtractor(DataSource pgDs) {
		this.pgDs = pgDs;
	}

	@Override
	public byte[] extract(String letakName) throws SQLException {
		try (Connection con = pgDs.getConnection();
				PreparedStatement statement = con.prepareStatement("SELECT content FROM brevir.letak WHERE name=?")) {
			statement.setString(1, letakName);
			try (ResultSet resultSet = statement.executeQuery()) {
				// Only the first matching row is read, and having no row gives null. A NULL
				// content column also comes back as null, which callers treat as not cached.
				return resultSet.next() ? resultSet.getBytes(1) : null;
			}
		}
	}
}
