/* Stand-in for the media3 fork's DecoderVideoRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.video;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.decoder.DecoderException;
import com.branovex.media3.decoder.VideoDecoderOutputBuffer;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.source.MediaSource;

/**
 * A video renderer built on a decoder. Subclasses create the decoder, render its output buffers
 * and drive it in render(); this base keeps the input format and the decoder counters.
 */
public abstract class DecoderVideoRenderer extends BaseRenderer {

    /** Largest size and input buffer a decoder is set up for. */
    protected static class CodecMaxValues {
        public final int width;
        public final int height;
        public final int inputSize;

        public CodecMaxValues(int width, int height, int inputSize) {
            this.width = width;
            this.height = height;
            this.inputSize = inputSize;
        }
    }

    protected final long allowedJoiningTimeMs;
    protected final int maxDroppedFramesToNotify;
    protected final VideoRendererEventListener.EventDispatcher videoEventDispatcher;
    protected DecoderCounters decoderCounters = new DecoderCounters();
    @Nullable private Format inputFormat;

    protected DecoderVideoRenderer(long allowedJoiningTimeMs, @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(C.TRACK_TYPE_VIDEO);
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
        this.videoEventDispatcher = new VideoRendererEventListener.EventDispatcher(eventHandler, eventListener);
    }

    protected abstract Object createDecoder(Format format, @Nullable CryptoConfig cryptoConfig) throws DecoderException;

    protected abstract void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws DecoderException;

    protected abstract void setDecoderOutputMode(int outputMode);

    /**
     * Always false here; media3's renderer reports ended once the decoder has put out its end of
     * stream.
     */
    @Override
    public boolean isEnded() {
        return false;
    }

    @Override
    public boolean isReady() {
        return inputFormat != null && isSourceReady();
    }

    /**
     * Empty here, so nothing is read, decoded or shown, whereas media3's render() feeds and drains
     * the decoder and renders frames.
     */
    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }

    /** Takes the format just read into the holder as the new input format. */
    protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        inputFormat = formatHolder.format;
        if (inputFormat != null) {
            videoEventDispatcher.inputFormatChanged(inputFormat);
        }
    }

    protected void releaseDecoder() {
        // Counted even when no decoder exists; media3 counts a release only when there is a
        // decoder.
        decoderCounters.decoderReleaseCount++;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
        videoEventDispatcher.enabled(decoderCounters);
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    protected void onStarted() {
    }

    @Override
    protected void onStopped() {
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        releaseDecoder();
        videoEventDispatcher.disabled(decoderCounters);
    }
}
