/* Stand-in for the media3 fork's NoOpCacheEvictor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource.cache;

/** Never evicts anything. */
public final class NoOpCacheEvictor implements CacheEvictor {

    public NoOpCacheEvictor() {
    }
}
