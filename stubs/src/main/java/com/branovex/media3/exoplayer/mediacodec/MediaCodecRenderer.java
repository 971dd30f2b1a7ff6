/* Stand-in for the media3 fork's MediaCodecRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.mediacodec;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;

/**
 * A renderer on a MediaCodec. Here no codec is created: formats of its MIME kind are reported as
 * handled (seamlessly adaptive) and render() does nothing. When enabled it reads the selected
 * format from its stream and reports enabling, the input format and disabling to its listener.
 */
public abstract class MediaCodecRenderer extends BaseRenderer {

    /** The decoder could not be set up. */
    public static class DecoderInitializationException extends Exception {
        @Nullable public final String mimeType;
        public final boolean secureDecoderRequired;
        @Nullable public final MediaCodecInfo codecInfo;
        @Nullable public final String diagnosticInfo;

        public DecoderInitializationException(Format format, @Nullable Throwable cause, boolean secureDecoderRequired,
                @Nullable MediaCodecInfo codecInfo) {
            super("Decoder init failed: " + (codecInfo != null ? codecInfo.name : null) + ", " + format, cause);
            this.mimeType = format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
            this.diagnosticInfo = null;
        }
    }

    protected final MediaCodecAdapter.Factory codecAdapterFactory;
    protected final MediaCodecSelector mediaCodecSelector;
    protected final boolean enableDecoderFallback;
    private boolean feedYieldEnabled;
    private DecoderCounters decoderCounters = new DecoderCounters();
    @Nullable private Format inputFormat;

    protected MediaCodecRenderer(int trackType, MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback) {
        super(trackType);
        this.codecAdapterFactory = codecAdapterFactory;
        this.mediaCodecSelector = mediaCodecSelector;
        this.enableDecoderFallback = enableDecoderFallback;
    }

    /** Whether the renderer takes this sample MIME type. */
    protected abstract boolean handlesMimeType(@Nullable String sampleMimeType);

    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
        if (!handlesMimeType(format.sampleMimeType)) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
        return RendererCapabilities.create(C.FORMAT_HANDLED, ADAPTIVE_SEAMLESS, TUNNELING_NOT_SUPPORTED);
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() {
        return ADAPTIVE_NOT_SEAMLESS;
    }

    /** Fork addition: let the renderer yield while feeding the codec. */
    public void experimental_setFeedYieldEnabled(boolean enabled) {
        this.feedYieldEnabled = enabled;
    }

    public boolean isFeedYieldEnabled() {
        return feedYieldEnabled;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }

    /** The decoder counters of the current enabling (all zero: nothing is decoded). */
    protected final DecoderCounters getDecoderCounters() {
        return decoderCounters;
    }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
        decoderCounters = new DecoderCounters();
        onRendererEnabled(decoderCounters);
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            com.branovex.media3.exoplayer.source.MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        FormatHolder holder = getFormatHolder();
        int result = readSource(holder, DecoderInputBuffer.newNoDataInstance(), SampleStream.FLAG_REQUIRE_FORMAT);
        if (result == C.RESULT_FORMAT_READ && holder.format != null) {
            inputFormat = holder.format;
            onInputFormatChanged(holder.format);
        }
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        onRendererDisabled(decoderCounters);
    }

    /** The format read from the stream last, or null. */
    @Nullable
    protected final Format getInputFormat() {
        return inputFormat;
    }

    /** Reports enabling to the renderer's event listener. */
    protected void onRendererEnabled(DecoderCounters counters) {
    }

    /** Reports a new input format to the renderer's event listener. */
    protected void onInputFormatChanged(Format format) {
    }

    /** Reports disabling to the renderer's event listener. */
    protected void onRendererDisabled(DecoderCounters counters) {
    }

    @Override
    public boolean isReady() {
        return getState() != STATE_DISABLED;
    }

    @Override
    public boolean isEnded() {
        return false;
    }
}
