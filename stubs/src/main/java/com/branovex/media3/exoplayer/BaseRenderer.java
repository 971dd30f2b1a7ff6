/* Stand-in for the media3 fork's BaseRenderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.decoder.DecoderInputBuffer;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;

import java.io.IOException;

/** Common renderer state: lifecycle, the current stream and its formats. */
public abstract class BaseRenderer implements Renderer, RendererCapabilities {

    /** Fork addition: a stream error of a renderer, carrying the renderer's track type. */
    public static class RendererStreamException extends IOException {
        public final int trackType;

        public RendererStreamException(int trackType, String message, @Nullable Throwable cause) {
            super(message, cause);
            this.trackType = trackType;
        }
    }

    private final int trackType;
    private final FormatHolder formatHolder = new FormatHolder();
    @Nullable private RendererConfiguration configuration;
    private int index;
    private PlayerId playerId = PlayerId.UNSET;
    private int state;
    @Nullable private SampleStream stream;
    private Format[] streamFormats = new Format[0];
    private long streamOffsetUs;
    private long readingPositionUs = Long.MIN_VALUE;
    private boolean streamIsFinal;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public final RendererCapabilities getCapabilities() {
        return this;
    }

    /** Called by the player before first use. */
    public final void init(int index, PlayerId playerId) {
        this.index = index;
        this.playerId = playerId;
    }

    @Nullable
    @Override
    public MediaClock getMediaClock() {
        return null;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
            long positionUs, boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        if (state != STATE_DISABLED) {
            throw new IllegalStateException("Renderer already enabled");
        }
        this.configuration = configuration;
        state = STATE_ENABLED;
        onEnabled(joining, mayRenderStartOfStream);
        this.stream = stream;
        this.streamFormats = formats;
        this.streamOffsetUs = offsetUs;
        this.readingPositionUs = startPositionUs;
        this.streamIsFinal = false;
        onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId);
        onPositionReset(positionUs, joining);
    }

    @Override
    public final void start() throws ExoPlaybackException {
        // Unlike media3, which throws unless the renderer is enabled, this stub ignores a call in
        // any other state, so a second start, or a start while disabled, does nothing.
        if (state == STATE_ENABLED) {
            state = STATE_STARTED;
            onStarted();
        }
    }

    @Nullable
    @Override
    public final SampleStream getStream() {
        return stream;
    }

    @Override
    public final boolean hasReadStreamToEnd() {
        return readingPositionUs == C.TIME_END_OF_SOURCE;
    }

    @Override
    public final void setCurrentStreamFinal() {
        streamIsFinal = true;
    }

    @Override
    public final boolean isCurrentStreamFinal() {
        return streamIsFinal;
    }

    @Override
    public final void maybeThrowStreamError() throws IOException {
        if (stream != null) {
            stream.maybeThrowError();
        }
    }

    @Override
    public final void resetPosition(long positionUs) throws ExoPlaybackException {
        streamIsFinal = false;
        readingPositionUs = positionUs;
        onPositionReset(positionUs, false);
    }

    @Override
    public final void stop() {
        // A renderer that is not started is left as it is here; media3 throws instead.
        if (state == STATE_STARTED) {
            state = STATE_ENABLED;
            onStopped();
        }
    }

    @Override
    public final void disable() {
        // This stub accepts any state: a disabled renderer returns at once and a started one is
        // stopped first, while media3 throws unless the renderer is enabled and not started.
        if (state == STATE_DISABLED) {
            return;
        }
        stop();
        formatHolder.clear();
        state = STATE_DISABLED;
        stream = null;
        streamFormats = new Format[0];
        streamIsFinal = false;
        onDisabled();
    }

    @Override
    public final void reset() {
        // There is no state check here; media3 requires a disabled renderer.
        formatHolder.clear();
        onReset();
    }

    @Override
    public final void release() {
        onRelease();
    }

    @Override
    public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return ADAPTIVE_NOT_SUPPORTED;
    }

    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) throws ExoPlaybackException {
    }

    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
    }

    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onStarted() throws ExoPlaybackException {
    }

    protected void onStopped() {
    }

    protected void onDisabled() {
    }

    protected void onReset() {
    }

    protected void onRelease() {
    }

    /** A cleared holder to read formats into. */
    protected final FormatHolder getFormatHolder() {
        formatHolder.clear();
        return formatHolder;
    }

    protected final Format[] getStreamFormats() {
        return streamFormats;
    }

    protected final long getStreamOffsetUs() {
        return streamOffsetUs;
    }

    @Nullable
    protected final RendererConfiguration getConfiguration() {
        return configuration;
    }

    protected final int getIndex() {
        return index;
    }

    protected final PlayerId getPlayerId() {
        return playerId;
    }

    /** Reads from the stream: C.RESULT_FORMAT_READ, C.RESULT_BUFFER_READ or C.RESULT_NOTHING_READ. */
    protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
        SampleStream current = stream;
        if (current == null) {
            return C.RESULT_NOTHING_READ;
        }
        int result = current.readData(formatHolder, buffer, readFlags);
        // A format that was read is passed on unchanged here; media3 adds the stream offset to its
        // subsample offset.
        if (result == C.RESULT_BUFFER_READ) {
            if (buffer.isEndOfStream()) {
                readingPositionUs = C.TIME_END_OF_SOURCE;
                return streamIsFinal ? C.RESULT_BUFFER_READ : C.RESULT_NOTHING_READ;
            }
            buffer.timeUs += streamOffsetUs;
            readingPositionUs = Math.max(readingPositionUs, buffer.timeUs);
        }
        return result;
    }

    protected final int skipSource(long positionUs) {
        SampleStream current = stream;
        // Without a stream this stub reports 0 samples skipped; media3 requires a stream.
        return current == null ? 0 : current.skipData(positionUs - streamOffsetUs);
    }

    protected final boolean isSourceReady() {
        SampleStream current = stream;
        return hasReadStreamToEnd() ? streamIsFinal : current != null && current.isReady();
    }

    protected final ExoPlaybackException createRendererException(Throwable cause, @Nullable Format format, int errorCode) {
        int support = C.FORMAT_HANDLED;
        if (format != null) {
            try {
                support = RendererCapabilities.getFormatSupport(supportsFormat(format));
            } catch (ExoPlaybackException e) {
                // keep FORMAT_HANDLED
            }
        }
        return ExoPlaybackException.createForRenderer(cause, getName(), index, format, support, false, errorCode);
    }

    protected final ExoPlaybackException createRendererException(Throwable cause, @Nullable Format format) {
        return createRendererException(cause, format, PlaybackException.ERROR_CODE_UNSPECIFIED);
    }
}
