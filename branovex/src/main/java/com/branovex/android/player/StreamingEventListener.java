/*
 * Defines callbacks for the lifecycle of streaming loads: start, completion, cancellation, error,
 * and data discarded from the back of a buffer. The four load callbacks share one parameter set:
 * the DataSpec, data and track type, selection reason, format, media time range, two transfer byte
 * counters and response headers. Completed, canceled and failed loads also receive elapsed real
 * time, load duration and bytes loaded, and errors add an optional DownloadException.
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
 * Implementations receive integer codes for data type, track type and selection reason as given.
 * The interface attaches no meaning to their values.
 */
public interface StreamingEventListener {

    /**
     * Called when a load completes.
     */
    void onLoadCompleted(@NonNull DataSpec dataSpec,
                         int dataType,
                         int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                         long mediaStartTimeMs,
                         long mediaEndTimeMs,
                         long elapsedRealtimeMs,
                         long loadDurationMs,
                         long bytesLoaded,
                         int bytesTransferredStart,
                         int bytesTransferredEnd,
                         Map<String, List<String>> responseHeaders);

    /**
     * Called when a load begins.
     */
    void onLoadStarted(@NonNull DataSpec dataSpec,
                       int dataType,
                       int trackType,
                       int trackSelectionReason, @Nullable Format trackFormat,
                       long mediaStartTimeMs,
                       long mediaEndTimeMs,
                       int bytesTransferredStart,
                       int bytesTransferredEnd,
                       Map<String, List<String>> responseHeaders);


    /**
     * Called when a load has been canceled.
     */
    void onLoadCanceled(
        @NonNull DataSpec dataSpec,
        int dataType,
        int trackType,
        int trackSelectionReason, @Nullable Format trackFormat,
        long mediaStartTimeMs,
        long mediaEndTimeMs,
        long elapsedRealtimeMs,
        long loadDurationMs,
        long bytesLoaded,
        int bytesTransferredStart,
        int bytesTransferredEnd,
        Map<String, List<String>> responseHeaders);

    /**
     * Called when a load error occurs.
     *
     * @param exception The error, if available.
     */
    void onLoadError(
        @NonNull DataSpec dataSpec,
        int dataType,
        int trackType,
        int trackSelectionReason, @Nullable Format trackFormat,
        long mediaStartTimeMs,
        long mediaEndTimeMs,
        long elapsedRealtimeMs,
        long loadDurationMs,
        long bytesLoaded,
        int bytesTransferredStart,
        int bytesTransferredEnd,
        Map<String, List<String>> responseHeaders,
        @Nullable DownloadException exception);

    /**
     * Called when data is removed from the back of a media buffer.
     *
     * @param trackType        The type of the track whose data was discarded.
     * @param mediaStartTimeMs The start time of the discarded media.
     * @param mediaEndTimeMs   The end time of the discarded media.
     */
    void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);

}
