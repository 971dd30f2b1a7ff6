/*
 * Base of the analytics integrations (Conviva, Mux, Nielsen, Youbora, ...). A session is a
 * PlayerController component; the controller reports playback to it through the public entry
 * points (start and stop of the content, seeks, ad events, engine states, errors) and each
 * integration implements the matching *Internal hook. While a session is disabled (setEnabled,
 * e.g. for a playlist item that is only preloaded) the reporting entry points are dropped;
 * stop, release and detachFromController always reach the integration so it can clean up.
 */
package com.branovex.analytics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;

public abstract class AnalyticsSession implements PlayerControllerPlugin.Component {

    private volatile boolean enabled = true;

    /**
     * Whether an ad plays on the controller; asked on the controller's player thread. False when
     * no context is given or the question cannot be answered.
     */
    public static boolean isPlayingAd(@Nullable PlayerControllerContext context) {
        return context != null && context.handler.run(context.player.getAdInterface()::isPlaying, false);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The controller starts (or restarts) reporting the content described by the metadata.
     */
    public void start(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
        if (enabled) {
            startInternal(controller, metaData);
        }
    }

    /**
     * The content playback ended or the player was released.
     */
    public void stop() {
        stopInternal();
    }

    /**
     * The session is no longer used and frees everything.
     */
    public void release() {
        releaseInternal();
    }

    /**
     * The session leaves its controller but may be started on another one later.
     */
    public void detachFromController() {
        detachFromControllerInternal();
    }

    public void seekStart(long newPositionUs) {
        if (enabled) {
            seekStartInternal(newPositionUs);
        }
    }

    public void seekEnd() {
        if (enabled) {
            seekEndInternal();
        }
    }

    /**
     * A state change of the playback engine (playWhenReady and the engine's playback state).
     */
    public void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (enabled) {
            onExoPlayerStateChangedInternal(playWhenReady, playbackState);
        }
    }

    public void reportPlayerState(@NonNull PlayerController.State state) {
        if (enabled) {
            reportPlayerStateInternal(state);
        }
    }

    /**
     * @param severity the severity of the error (2 fatal)
     */
    public void sendError(@Nullable String code, @Nullable String message, int severity) {
        if (enabled) {
            sendErrorInternal(code, message, severity);
        }
    }

    public void adWillStart(@NonNull Ad ad) {
        if (enabled) {
            adWillStartInternal(ad);
        }
    }

    public void adStart(@NonNull Ad ad) {
        if (enabled) {
            adStartInternal(ad);
        }
    }

    public void adStop() {
        if (enabled) {
            adStopInternal();
        }
    }

    public void adError(@Nullable Ad ad, @NonNull BranovexPlayerException error) {
        if (enabled) {
            adErrorInternal(ad, error);
        }
    }

    public void adSkipped() {
        if (enabled) {
            adSkippedInternal();
        }
    }

    public void adPause() {
        if (enabled) {
            adPauseInternal();
        }
    }

    public void adResume(@NonNull Ad ad) {
        if (enabled) {
            adResumeInternal(ad);
        }
    }

    public void adClick(@Nullable String clickthroughUrl) {
        if (enabled) {
            adClickInternal(clickthroughUrl);
        }
    }

    protected abstract void startInternal(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData);

    protected abstract void stopInternal();

    protected abstract void releaseInternal();

    protected abstract void detachFromControllerInternal();

    protected abstract void seekStartInternal(long newPositionUs);

    protected abstract void seekEndInternal();

    protected abstract void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState);

    protected abstract void reportPlayerStateInternal(PlayerController.State state);

    protected abstract void sendErrorInternal(String code, String message, int severity);

    protected abstract void adStartInternal(Ad ad);

    protected abstract void adStopInternal();

    /** Does nothing unless the integration reports it. */
    protected void adWillStartInternal(Ad ad) {
    }

    /** Does nothing unless the integration reports it. */
    protected void adErrorInternal(Ad ad, BranovexPlayerException error) {
    }

    /** Does nothing unless the integration reports it. */
    protected void adSkippedInternal() {
    }

    /** Does nothing unless the integration reports it. */
    protected void adPauseInternal() {
    }

    /** Does nothing unless the integration reports it. */
    protected void adResumeInternal(Ad ad) {
    }

    /** Does nothing unless the integration reports it. */
    protected void adClickInternal(String clickthroughUrl) {
    }
}
