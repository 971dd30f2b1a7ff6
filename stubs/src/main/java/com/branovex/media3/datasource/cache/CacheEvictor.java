/* Stand-in for the media3 fork's CacheEvictor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource.cache;

/** Decides which cached data to drop when space runs out. */
public interface CacheEvictor {
}
