/*
 * Callback contract for video renderer events: enable and disable with decoder counters, decoder
 * set-up and release timing, input format changes, dropped frames and the first rendered frame
 * (with the output it was rendered to).
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;

/**
 * Listener for video renderer events.
 */
public interface VideoRendererListener {

    void onVideoEnabled(DecoderCounters counters);

    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoDecoderReleased(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoInputFormatChanged(Format format);

    void onDroppedFrames(int count, long elapsedMs);

    void onVideoDisabled(DecoderCounters counters);

    /**
     * @param output the surface or view the frame was rendered to.
     */
    void onRenderedFirstFrame(@NonNull Object output);
}
