/*
 * Wraps another schema explorer with a cache keyed by the lower-cased table name. The delegate is
 * queried only on a cache miss, and its TableInfo is reused on later calls. The check and the put
 * are separate steps, so two concurrent misses may both query the delegate.
 */
package com.cg.brevir.server.schema;

import com.cg.brevir.server.netdoserver.get.metadata.ISchemaExplorer;
import com.google.common.cache.Cache;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedSchemaExplorer implements ISchemaExplorer {

	private static final Logger log = LoggerFactory.getLogger(CachedSchemaExplorer.class);
	private final ISchemaExplorer schemaExplorer;
	private final Cache<String, TableInfo> cachedTableInfos;

	public CachedSchemaExplorer(Cache<String, TableInfo> cachedTableInfos, ISchemaExplorer schemaExplorer) {
		this.schemaExplorer = schemaExplorer;
		this.cachedTableInfos = cachedTableInfos;
	}

	@Override
	public TableInfo getTableInfo(String table, Connection con) throws SQLException {
		// Lower-casing makes "KL" and "kl" share one entry, so the schema is read under that name.
		String cacheKey = table.toLowerCase();
		TableInfo result = cachedTableInfos.getIfPresent(cacheKey);
		if (result == null) {
			log.debug(String.format("Table info for table %s is not cached", table));
			TableInfo tableInfo = schemaExplorer.getTableInfo(cacheKey, con);
			// A Guava Cache rejects null values, so the delegate must return a TableInfo.
			cachedTableInfos.put(cacheKey, tableInfo);
			result = tableInfo;
		}
		return result;
	}
}
