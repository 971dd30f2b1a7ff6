/*
 * VideoRendererListener with empty bodies for every callback, so that a listener overrides only
 * the renderer events it cares about.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;

/**
 * Adapter for {@link VideoRendererListener}: every method does nothing.
 */
public abstract class AbstractVideoRendererListener implements VideoRendererListener {

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoDecoderReleased(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }

    @Override
    public void onRenderedFirstFrame(@NonNull Object output) {
    }
}
