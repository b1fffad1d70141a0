/*
 * Hands out schema explorers that look in a per-database-kind table-info cache before asking the
 * underlying explorer, plus one lazily created PostgreSQL metadata resolver. Both caches are built
 * once per instance and shared by every explorer it creates. A fresh explorer per request
 * therefore still reuses lookups made by earlier ones.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.grinder.CachedPgMetadataResolver;
import com.cg.brevir.server.netdoserver.get.metadata.IPgMetadataResolver;
import com.cg.brevir.server.netdoserver.get.metadata.ISchemaExplorer;
import com.cg.brevir.server.schema.CachedSchemaExplorer;
import com.cg.brevir.server.schema.Db3SchemaExplorer;
import com.cg.brevir.server.schema.PgSchemaExplorer;
import com.cg.brevir.server.schema.TableInfo;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

public class CacheFactory {

	private final Cache<String, TableInfo> pgTableInfoCache;

	private final Cache<String, TableInfo> db3TableInfoCache;

	/**
	 * Each cache keeps at most 50 entries, and an entry expires 30 minutes after it was last read
	 * or written.
	 */
	private final int MAX_TABLEINFO_CACHE_SIZE=50;
	private final int ENVICTION_TABLEINFO_CACHE_MINUTES=30;

	private IPgMetadataResolver pgMetadataResolver;



	public CacheFactory() {
		pgTableInfoCache=CacheBuilder.newBuilder()
				.maximumSize(MAX_TABLEINFO_CACHE_SIZE)
				.expireAfterAccess(ENVICTION_TABLEINFO_CACHE_MINUTES, TimeUnit.MINUTES)
				.build();

		// Keeping db3 entries apart from PostgreSQL ones means the same string key in both kinds
		// of database cannot collide.
		db3TableInfoCache=CacheBuilder.newBuilder()
				.maximumSize(MAX_TABLEINFO_CACHE_SIZE)
				.expireAfterAccess(ENVICTION_TABLEINFO_CACHE_MINUTES, TimeUnit.MINUTES)
				.build();
	}

	private static ISchemaExplorer create(Cache<String, TableInfo> cache,ISchemaExplorer schemaExplorer) {
		ISchemaExplorer result=new CachedSchemaExplorer(cache, schemaExplorer);
		return result;
	}

	public ISchemaExplorer createPgSchemaExplorer(DataSource ds) {
		ISchemaExplorer result=create(pgTableInfoCache,new PgSchemaExplorer(ds));
		return result;
	}

	public ISchemaExplorer createDb3SchemaExplorer(DataSource ds) {
		ISchemaExplorer result=create(db3TableInfoCache,new Db3SchemaExplorer(ds));
		return result;
	}

	/**
	 * Synchronized so concurrent first calls create only one resolver; the data source passed on
	 * later calls is ignored and the first one is kept for this factory's lifetime.
	 */
	public synchronized IPgMetadataResolver createPgMetadataResolver(DataSource ds) {
		if (pgMetadataResolver==null)  pgMetadataResolver=new CachedPgMetadataResolver(ds);
		IPgMetadataResolver result=pgMetadataResolver;
		return result;
	}

}
