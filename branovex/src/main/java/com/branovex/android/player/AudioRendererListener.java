/*
 * Callback interface for audio renderer events: enable and disable with decoder counters, decoder
 * setup timing, input format changes, sink underruns, and two kinds of timestamp mismatch.
 */
package com.branovex.android.player;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;

public interface AudioRendererListener {

    void onAudioEnabled(DecoderCounters counters);

    void onAudioDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

    void onAudioInputFormatChanged(Format format);

    void onAudioDisabled(DecoderCounters counters);

    void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /**
     * Each mismatch reports both frame counts and microsecond times, so an implementation can
     * compare the timestamp position with the playback position.
     */
    void onPositionFramesMismatch(long timestampPositionFrames, long systemTimeUs, long playbackPositionFrames, long playbackPositionUs);

    void onSystemTimeUsMismatch(long timestampPositionFrames, long systemTimeUs, long playbackPositionFrames, long playbackPositionUs);
}
