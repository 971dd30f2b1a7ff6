/*
 * StreamingEventListener with empty bodies for every callback, so that a listener overrides only
 * the load events it cares about.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSpec;

import java.util.List;
import java.util.Map;

/**
 * Adapter for {@link StreamingEventListener}: every method does nothing.
 */
public abstract class AbstractStreamingEventListener implements StreamingEventListener {

    /**
     * Does nothing, so a subclass needs to override only the callbacks it uses. An override must
     * allow for a null trackFormat. It receives the same parameters as onLoadCanceled and
     * onLoadError (minus the exception), so one handler can serve all three.
     */
    @Override
    public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason,
                                @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                                int bytesTransferredStart, int bytesTransferredEnd,
                                Map<String, List<String>> responseHeaders) {
    }

    /**
     * Also a no-op. Unlike the other three load callbacks, it gets no elapsedRealtimeMs,
     * loadDurationMs or bytesLoaded, so any timing or byte totals must come from the later
     * callbacks.
     */
    @Override
    public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason,
                              @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                              int bytesTransferredStart, int bytesTransferredEnd,
                              Map<String, List<String>> responseHeaders) {
    }

    /**
     * Empty, like the others. Its parameter list matches onLoadCompleted exactly, including the
     * nullable trackFormat and the response headers.
     */
    @Override
    public void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason,
                               @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                               long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                               int bytesTransferredStart, int bytesTransferredEnd,
                               Map<String, List<String>> responseHeaders) {
    }

    /**
     * Ignores every argument, the error included. An override must handle a null exception as well
     * as a null trackFormat, since both are declared nullable.
     */
    @Override
    public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason,
                            @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                            long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                            int bytesTransferredStart, int bytesTransferredEnd,
                            Map<String, List<String>> responseHeaders, @Nullable DownloadException exception) {
    }

    /**
     * Empty. It carries only a track type and a media time range, with no DataSpec or byte counts,
     * unlike the load callbacks above.
     */
    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
    }
}
