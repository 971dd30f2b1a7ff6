/* Stand-in for the media3 fork's Cache (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource.cache;

/** A store of cached media data. */
public interface Cache {

    /** Releases the cache; it can't be used afterwards. */
    void release();
}
