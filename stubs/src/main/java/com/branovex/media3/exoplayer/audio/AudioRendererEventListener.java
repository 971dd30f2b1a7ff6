/* Stand-in for the media3 fork's AudioRendererEventListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;

/** Told about an audio renderer's decoder and sink; every method does nothing by default. */
public interface AudioRendererEventListener {

    default void onAudioEnabled(DecoderCounters counters) {
    }

    default void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    default void onAudioInputFormatChanged(Format format) {
    }

    default void onAudioPositionAdvancing(long playoutStartSystemTimeMs) {
    }

    default void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    default void onAudioDecoderReleased(String decoderName) {
    }

    default void onAudioDisabled(DecoderCounters counters) {
    }

    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    default void onAudioSinkError(Exception audioSinkError) {
    }

    default void onAudioCodecError(Exception audioCodecError) {
    }
}
