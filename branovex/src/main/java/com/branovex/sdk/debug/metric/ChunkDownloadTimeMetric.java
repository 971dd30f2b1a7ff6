/*
 * Plots how long each media chunk took to load, in seconds, for either video or audio chunks, as
 * chosen by the mode given at construction. A streaming listener attached in register receives
 * every completed load and adds one timed point for each load whose track MIME type matches the
 * mode. unregister detaches that listener and drops it.
 */
package com.branovex.sdk.debug.metric;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.DataSpec;
import com.github.mikephil.charting.components.YAxis;

import java.util.List;
import java.util.Map;

/**
 * This metrics shows the download time in seconds per chunk for video or audio chunks.
 */
public class ChunkDownloadTimeMetric extends  Metric  {

    public static final int MODE_VIDEO = 1;
    public static final int MODE_AUDIO = 2;

    /**
     * Expected to be MODE_VIDEO or MODE_AUDIO; any other value makes the label read "(A)" while
     * the listener records nothing.
     */
    private final int mode;

    public ChunkDownloadTimeMetric(int color,
                                   @NonNull YAxis.AxisDependency axisDependency,
                                   int mode) {
        super(color, axisDependency);
        this.mode = mode;
    }

    private StreamingEventListener streamingEventListener;

    @Override
    protected void register(@NonNull PlayerController playerController) {
        streamingEventListener = new StreamingEventListener();
        playerController.addStreamingEventListener(streamingEventListener);
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        playerController.removeStreamingEventListener(streamingEventListener);
        streamingEventListener = null;
    }

    @Override
    protected String getLabel() {
        // Only MODE_VIDEO gets "(V)"; every other mode falls through to "(A)".
        return "Chunk dl. time " + (mode == MODE_VIDEO ? "(V)" : "(A)");
    }

    private class StreamingEventListener extends AbstractStreamingEventListener {
        @OptIn(markerClass = UnstableApi.class)
        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType,
                                    int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                                    long mediaStartTimeMs, long mediaEndTimeMs,
                                    long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs,
                                    int currentAttempt, int maxAttempts,
                                    Map<String, List<String>> responseHeaders) {
            // Loads without a track format, such as manifest loads, are skipped and never plotted
            // here.
            if (trackFormat != null) {
                // The match below is a substring test: "video/avc" matches only MODE_VIDEO, and
                // "audio/mp4a-latm" matches only MODE_AUDIO.
                String sampleMimeType =  trackFormat.sampleMimeType;
                // first check if we want this mode at all
                // and if the sampleMimeType matches it
                if (sampleMimeType != null &&
                        ((mode == MODE_VIDEO && sampleMimeType.contains("video")) ||
                                (mode == MODE_AUDIO && sampleMimeType.contains("audio")))) {
                    // A loadDurationMs of 1500 becomes a point of 1.5 seconds.
                    addTimedDataPoint(((float) loadDurationMs) / 1_000f);
                    // Unlike the other two metrics, this one calls invalidate() after every point
                    // it adds.
                    invalidate();
                }
            }
        }
    }
}
