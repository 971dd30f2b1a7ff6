/* Stand-in for the media3 fork's CacheDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource.cache;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A data source in front of a cache. The stand-in stores nothing, so every read goes to the
 * upstream source (as after a cache miss).
 */
public final class CacheDataSource implements DataSource {

    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;
    public static final int FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS = 1 << 2;

    /** Makes CacheDataSources. */
    public static final class Factory implements DataSource.Factory {
        @Nullable private Cache cache;
        @Nullable private DataSource.Factory upstreamDataSourceFactory;
        @Nullable private DataSource.Factory cacheReadDataSourceFactory;
        private int flags;

        public Factory() {
        }

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        @Nullable
        public Cache getCache() {
            return cache;
        }

        public Factory setUpstreamDataSourceFactory(@Nullable DataSource.Factory upstreamDataSourceFactory) {
            this.upstreamDataSourceFactory = upstreamDataSourceFactory;
            return this;
        }

        public Factory setCacheReadDataSourceFactory(DataSource.Factory cacheReadDataSourceFactory) {
            this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
            return this;
        }

        public Factory setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public CacheDataSource createDataSource() {
            // A null upstream factory throws here, while media3 builds a cache-only source with no
            // upstream; a null cache is accepted here, while media3's factory requires one.
            if (upstreamDataSourceFactory == null) {
                throw new IllegalStateException("No upstream data source factory");
            }
            // The cache-read factory is ignored in this stub; media3 uses it to read cached data.
            return new CacheDataSource(cache, upstreamDataSourceFactory.createDataSource(), flags);
        }
    }

    @Nullable private final Cache cache;
    private final DataSource upstream;
    private final int flags;

    public CacheDataSource(@Nullable Cache cache, DataSource upstream, int flags) {
        this.cache = cache;
        this.upstream = upstream;
        this.flags = flags;
    }

    @Nullable
    public Cache getCache() {
        return cache;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Opens upstream directly; the flags and the cache are never consulted.
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    @Nullable
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return upstream.getResponseCode();
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
