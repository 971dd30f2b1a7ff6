/* Stand-in for the media3 fork's DecoderAudioRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.audio.AudioProcessor;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.decoder.DecoderException;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.FormatHolder;
import com.branovex.media3.exoplayer.MediaClock;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.source.MediaSource;

/**
 * An audio renderer built on a decoder of type T. Subclasses say which formats they take, create
 * the decoder and drive it in render(); this base keeps the input format and acts as the clock.
 */
public abstract class DecoderAudioRenderer<T> extends BaseRenderer implements MediaClock {

    @Nullable protected final Handler eventHandler;
    @Nullable protected final AudioRendererEventListener eventListener;
    @Nullable private Format inputFormat;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private long currentPositionUs;

    public DecoderAudioRenderer(@Nullable Handler eventHandler, @Nullable AudioRendererEventListener eventListener,
            AudioProcessor... audioProcessors) {
        // The audio processors are ignored; media3's constructor passes them into the
        // DefaultAudioSink it builds.
        super(C.TRACK_TYPE_AUDIO);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The C.FORMAT_* support for a format. */
    protected abstract int supportsFormatInternal(Format format);

    protected abstract T createDecoder(Format format, @Nullable CryptoConfig cryptoConfig) throws DecoderException;

    protected abstract Format getOutputFormat(T decoder);

    @Override
    public final int supportsFormat(Format format) {
        int formatSupport = supportsFormatInternal(format);
        // Unlike media3, the MIME type is not checked for audio first, and tunneling is always
        // reported as unsupported.
        if (formatSupport <= C.FORMAT_UNSUPPORTED_DRM) {
            return RendererCapabilities.create(formatSupport);
        }
        return RendererCapabilities.create(formatSupport, ADAPTIVE_NOT_SEAMLESS, TUNNELING_NOT_SUPPORTED);
    }

    @Nullable
    @Override
    public MediaClock getMediaClock() {
        return this;
    }

    @Override
    public boolean isEnded() {
        // Never ends, where media3 ends once the decoder output and the audio sink have ended.
        return false;
    }

    @Override
    public boolean isReady() {
        return inputFormat != null && isSourceReady();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        currentPositionUs = positionUs;
    }

    @Override
    public long getPositionUs() {
        // The clock only echoes the last render or reset position; media3 takes it from the audio
        // sink.
        return currentPositionUs;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    /** Takes the format just read into the holder as the new input format. */
    protected void onInputFormatChanged(FormatHolder formatHolder) throws ExoPlaybackException {
        inputFormat = formatHolder.format;
    }

    @Nullable
    protected final Format getInputFormat() {
        return inputFormat;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        currentPositionUs = positionUs;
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
    }
}
