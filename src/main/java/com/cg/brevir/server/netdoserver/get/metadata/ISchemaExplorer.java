package com.cg.brevir.server.netdoserver.get.metadata;

import com.cg.brevir.server.schema.TableInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells the key and value columns of a table.
 */
public interface ISchemaExplorer {

    TableInfo getTableInfo(String table, Connection con) throws SQLException;
}
