/*
 * Loads the key/value rows of brevir.manifest into a ManifestAdaptor, either on a connection the
 * caller supplies or on a fresh connection from its DataSource inside its own serializable
 * transaction.
 */
package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.netdoserver.get.metadata.IPgMetadataResolver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgMetadataResolver implements IPgMetadataResolver {
    private static final Logger log = LoggerFactory.getLogger(PgMetadataResolver.class);

    private final DataSource pgDs;

    public PgMetadataResolver(DataSource pgDs) {
        this.pgDs = pgDs;
    }

    /**
     * Reads every row but leaves the connection open and its transaction untouched, so callers can
     * run it inside a wider transaction; a repeated property name keeps the value of the last row
     * read, since HashMap.put overwrites.
     */
    public static ManifestAdaptor extractProperties(Connection con) throws SQLException {
        Map<String, String> resultProperties = new HashMap<String, String>();
        {
            // Statement and result set are closed in finally blocks, so they are released even if
            // reading a row throws.
            PreparedStatement preparedStatement = con.prepareStatement("SELECT property,value FROM brevir.manifest;");
            try {
                ResultSet resultSet = preparedStatement.executeQuery();
                try {
                    while (resultSet.next()) {
                        String property = resultSet.getString(1);
                        String value = resultSet.getString(2);
                        resultProperties.put(property, value);
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                preparedStatement.close();
            }
        }
        ManifestAdaptor result = new ManifestAdaptor(resultProperties);
        log.info(String.format("loaded brevir postrgres manifest|%s|%s|%s|%d",
                result.toString(),
                result.getBrevirLocalVersion(),
                result.getBrevirNextUpdateAttemptDuration(),
                result.getSchemaVesion()));
        return result;
    }

    @Override
    public ManifestAdaptor extractProperties() throws SQLException {
        Connection con = pgDs.getConnection();
        try {
            // Autocommit is turned off so that the isolation level and the commit apply to this
            // single read.
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            ManifestAdaptor result = extractProperties(con);

            con.commit();
            return result;
        } finally {
            // The connection is closed whether or not the read succeeded; on failure no commit is
            // issued.
            con.close();
        }
    }
}
