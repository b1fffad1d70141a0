package com.cg.brevir.grinder;

import com.cg.brevir.grinder.adaptor.ManifestAdaptor;
import com.cg.brevir.server.netdoserver.get.metadata.IPgMetadataResolver;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

/**
 * Hands on to PgMetadataResolver and keeps its answer for one minute, so NetDo requests do not
 * read brevir.manifest each time.
 */
public class CachedPgMetadataResolver implements IPgMetadataResolver {
    private static final long CACHE_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final PgMetadataResolver resolver;

    private ManifestAdaptor cached;

    private long loadedAt;

    public CachedPgMetadataResolver(DataSource pgDs) {
        this.resolver = new PgMetadataResolver(pgDs);
    }

    @Override
    public synchronized ManifestAdaptor extractProperties() throws SQLException {
        long now = System.nanoTime();
        if (cached == null || now - loadedAt > CACHE_NANOS) {
            cached = resolver.extractProperties();
            loadedAt = now;
        }
        return cached;
    }
}
