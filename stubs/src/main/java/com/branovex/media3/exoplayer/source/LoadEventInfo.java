/* Stand-in for the media3 fork's LoadEventInfo (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.net.Uri;

import com.branovex.media3.datasource.DataSpec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** What a load was: its request, response headers, timing, size and (fork) attempt count. */
public final class LoadEventInfo {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    public static long getNewId() {
        return NEXT_ID.getAndIncrement();
    }

    public final long loadTaskId;
    public final DataSpec dataSpec;
    public final Uri uri;
    public final Map<String, List<String>> responseHeaders;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;
    public final long bytesLoaded;
    /** Fork addition: 1-based attempt of this load. */
    public final int currentAttempt;
    /** Fork addition: attempts allowed in total. */
    public final int maxAttempts;

    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, long elapsedRealtimeMs) {
        this(loadTaskId, dataSpec, dataSpec.uri, Collections.emptyMap(), elapsedRealtimeMs, 0, 0, 1, 1);
    }

    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
            long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, int currentAttempt, int maxAttempts) {
        this.loadTaskId = loadTaskId;
        this.dataSpec = dataSpec;
        this.uri = uri;
        this.responseHeaders = responseHeaders;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
        this.currentAttempt = currentAttempt;
        this.maxAttempts = maxAttempts;
    }
}
