/* Stand-in for the media3 fork's InternalSourceSelector (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash.manifest;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Picks the BaseURL (CDN) that DASH segment requests go to and learns from the outcome of each
 * load, so that a failing base URL can be left for another one.
 */
public interface InternalSourceSelector {

    /** Outcome of a load from a selected base URL. */
    enum LoadResult {
        Success,
        Error
    }

    /** Creates one selector per playback (or per DRM init data load). */
    interface Factory {
        InternalSourceSelector create();
    }

    /** The base URL to load from, or null when none of them can be used any more. */
    @Nullable
    BaseUrl selectBaseUrl(List<BaseUrl> baseUrls);

    /**
     * Reports the outcome of a load of the given URL. Returns true when the load should be retried
     * with the base URL that selectBaseUrl picks next.
     */
    boolean onLoadResult(String url, LoadResult result);
}
