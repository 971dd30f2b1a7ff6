/* Stand-in for the media3 fork's Renderer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;

import java.io.IOException;

/**
 * Renders one type of track from a {@link SampleStream}. The player enables a renderer with the
 * stream of its selection, starts and stops it with playback, and disables it when the selection
 * goes away. Messages (surface, volume, ...) reach it through handleMessage.
 */
public interface Renderer extends PlayerMessage.Target {

    int MSG_SET_VIDEO_OUTPUT = 1;
    int MSG_SET_VOLUME = 2;
    int MSG_SET_AUDIO_ATTRIBUTES = 3;
    int MSG_SET_SCALING_MODE = 4;
    int MSG_SET_CHANGE_FRAME_RATE_STRATEGY = 5;
    int MSG_SET_AUX_EFFECT_INFO = 6;
    int MSG_SET_VIDEO_FRAME_METADATA_LISTENER = 7;
    int MSG_SET_CAMERA_MOTION_LISTENER = 8;
    int MSG_SET_SKIP_SILENCE_ENABLED = 9;
    int MSG_SET_AUDIO_SESSION_ID = 10;
    int MSG_SET_WAKEUP_LISTENER = 11;
    int MSG_CUSTOM_BASE = 10000;

    int STATE_DISABLED = 0;
    int STATE_ENABLED = 1;
    int STATE_STARTED = 2;

    String getName();

    int getTrackType();

    RendererCapabilities getCapabilities();

    /** The renderer's own clock, or null if it does not drive the position. */
    @Nullable
    MediaClock getMediaClock();

    int getState();

    void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream, long positionUs,
            boolean joining, boolean mayRenderStartOfStream, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException;

    void start() throws ExoPlaybackException;

    @Nullable
    SampleStream getStream();

    boolean hasReadStreamToEnd();

    void setCurrentStreamFinal();

    boolean isCurrentStreamFinal();

    void maybeThrowStreamError() throws IOException;

    void resetPosition(long positionUs) throws ExoPlaybackException;

    default void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
    }

    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

    boolean isReady();

    boolean isEnded();

    void stop();

    void disable();

    void reset();

    default void release() {
    }
}
