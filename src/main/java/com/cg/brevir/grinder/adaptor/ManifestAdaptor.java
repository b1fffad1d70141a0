/*
 * Keeps update bookkeeping in the brevir.manifest property table and wraps a snapshot of it. The
 * static methods write the local version and the last update attempt with an update-then-insert on
 * a caller's connection. resetLastUpdateAttempt opens and closes its own connection from a
 * DataSource. Instances read a property map to get the schema version, the local version, and the
 * time left until the next attempt, which is due 24 hours after the last one.
 */
package com.cg.brevir.grinder.adaptor;

import com.cg.brevir.grinder.DateTimeSupport;
import com.cg.brevir.grinder.PgMetadataResolver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestAdaptor {
	
	public static final String LOCAL_VERSION_PROPERTY = "brevirlocalversion";
	
	public static final String LAST_UPDATE_ATTEMPT = "brevirlastupdateattempt";

	private static final Logger log = LoggerFactory.getLogger(ManifestAdaptor.class);

	/**
	 * Snapshot of the property rows, and the getters never write it back to the table.
	 */
	private final Map<String,String> properties;
	
	public static ManifestAdaptor updateLastUpdateAttempt(Connection con) throws SQLException {
		LocalDateTime now = LocalDateTime.now();
		String propertyValue = DateTimeSupport.localDateTimeToDateTimeString(now);
		setProperty(con,LAST_UPDATE_ATTEMPT,propertyValue);
		// The timestamp is written before extraction, so the adaptor is built after the new
		// attempt time is stored on this connection.
		ManifestAdaptor result = PgMetadataResolver.extractProperties(con);
		return result;
	}	

	public static void updateLocalVersion(Connection con, String localVersion) throws SQLException {
		setProperty(con,LOCAL_VERSION_PROPERTY,localVersion);
	}

	private static void setProperty(Connection con, String propertyName, String propertyValue) throws SQLException {
		int updateCount = updateProperty(con,propertyName,propertyValue);
		// The update runs first and a row is inserted only when no row matched, so an existing
		// property is overwritten rather than added again.
		if (updateCount == 0) 
			insertProperty(con,propertyName,propertyValue);
	}
	
	private static void insertProperty(Connection con, String propertyName, String propertyValue) throws SQLException {
		String sql =
			"INSERT INTO brevir.manifest (property,value) VALUES (?,?);";
		PreparedStatement preparedStatement = con.prepareStatement(sql);
		try {
			preparedStatement.setString(1,propertyName);
			preparedStatement.setString(2,propertyValue);
			preparedStatement.executeUpdate();
		}
		finally {
			preparedStatement.close();
		}
	}

	private static int updateProperty(Connection con, String propertyName, String propertyValue) throws SQLException {
		String sql =
			"UPDATE brevir.manifest SET value=? WHERE property=?;";
		PreparedStatement preparedStatement = con.prepareStatement(sql);
		int result;
		try {
			preparedStatement.setString(1,propertyValue);
			preparedStatement.setString(2,propertyName);
			result = preparedStatement.executeUpdate();
		}
		finally {
			preparedStatement.close();
		}
		return result;
	}

	public static void resetLastUpdateAttempt(DataSource ds) throws SQLException {
		Connection con = ds.getConnection();
		try {
			deleteProperty(con,LAST_UPDATE_ATTEMPT);
		}
		finally {
			// The connection is closed in finally even if the delete fails.
			con.close();
		}
	}

	private static void deleteProperty(Connection con, String propertyName) throws SQLException {
		String sql =
			"DELETE FROM brevir.manifest WHERE property=?;";
		PreparedStatement preparedStatement = con.prepareStatement(sql);
		try {
			preparedStatement.setString(1,propertyName);
			// Deleting a property that is absent affects zero rows and raises no error.
			preparedStatement.executeUpdate();
		}
		finally {
			preparedStatement.close();
		}
	}
	

	public ManifestAdaptor(Map<String,String> properties) {
		this.properties = properties;
	}

	public int getSchemaVesion() {
		String schemaVersion = properties.getOrDefault("schemaVersion","0");
		// A missing schemaVersion gives 0, and a non-numeric value throws NumberFormatException.
		int result = Integer.parseInt(schemaVersion); 
		return result;
	}

	public String getBrevirLocalVersion() {
		// Gives an empty string when no local version has been stored yet.
		String result = properties.getOrDefault(LOCAL_VERSION_PROPERTY,"");
		return result;
	}

	public Duration getBrevirNextUpdateAttemptDuration() {
		log.info("+getBrevirNextUpdateAttemptDuration");
		// With no recorded attempt, the default is one month ago, so the next attempt already lies
		// in the past and the result is negative, meaning an update is due now.
		String value = properties.getOrDefault(LAST_UPDATE_ATTEMPT, DateTimeSupport.localDateTimeToDateTimeString(LocalDateTime.now().minusMonths(1)));
		log.info(String.format("LAST_UPDATE_ATTEMPT|%s",value));
		LocalDateTime lastUpdate = DateTimeSupport.dateTimeStringToLocalDateTime(value);
		log.info(String.format("lastUpdate|%s",lastUpdate));
		LocalDateTime nextUpdate = lastUpdate.plusHours(24);
		log.info(String.format("nextUpdate|%s",nextUpdate));
		LocalDateTime now = LocalDateTime.now();
		// Example: a last attempt at 10:00 yesterday makes the next one 10:00 today, so at 09:00
		// the result is PT1H and at 11:00 it is PT-1H.
		Duration result = Duration.between(now,nextUpdate);
		log.info(String.format("-getBrevirNextUpdateAttemptDuration|%s",result));
		return result;
	}

}
