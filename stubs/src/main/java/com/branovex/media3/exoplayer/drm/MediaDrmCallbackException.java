/* Stand-in for the media3 fork's MediaDrmCallbackException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** A licence or provisioning request of a MediaDrmCallback failed. */
public final class MediaDrmCallbackException extends IOException {

    /** The request that failed. */
    public final DataSpec dataSpec;
    /** The URI after redirects, Uri.EMPTY when the request got no answer. */
    public final Uri uriAfterRedirects;
    public final Map<String, List<String>> responseHeaders;
    public final long bytesLoaded;

    public MediaDrmCallbackException(DataSpec dataSpec, Uri uriAfterRedirects,
            Map<String, List<String>> responseHeaders, long bytesLoaded, @Nullable Throwable cause) {
        super(cause);
        this.dataSpec = dataSpec;
        this.uriAfterRedirects = uriAfterRedirects;
        this.responseHeaders = responseHeaders;
        this.bytesLoaded = bytesLoaded;
    }
}
