/*
 * Ties a player view's playback to the host Activity lifecycle. releasePlayer saves the controller
 * state into a Bundle and, unless background playback is requested, stores the ad loader, source
 * selectors, SSL factory, analytics session and audio focus handlers, then destroys the
 * controller. resume gives those objects to the view's controller and reopens the saved state on
 * the player looper. destroy releases the stored ad loader and analytics session for good. The
 * view is held weakly, a released flag makes a repeated release do nothing, and registered
 * listeners are called around each step.
 */
package com.branovex.android.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.player.audiofocus.AudioFocusLossListener;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.exoplayer.AudioFocusCallback;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.utils.HandlerRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.SSLSocketFactory;

public class PlayerViewLifecycleDelegate {

    /**
     * By default resumed playback is not paused and trickplay is switched off.
     */
    public static final ResumeConfiguration DEFAULT_RESUME_CONFIGURATION = new ResumeConfiguration.Builder().get();

    /**
     * Immutable options that savePlayerState applies by writing over keys in the saved state
     * Bundle.
     */
    public static final class ResumeConfiguration {
        public static final boolean DEFAULT_PAUSE = false;
        public static final boolean DEFAULT_DISABLE_TRICKPLAY = true;
        public final boolean pause;
        public final boolean disableTrickplay;

        public static final class Builder {
            private boolean pause = DEFAULT_PAUSE;
            private boolean disableTrickplay = DEFAULT_DISABLE_TRICKPLAY;

            public Builder pause(boolean pause) {
                this.pause = pause;
                return this;
            }

            public Builder disableTrickplay(boolean disableTrickplay) {
                this.disableTrickplay = disableTrickplay;
                return this;
            }

            public ResumeConfiguration get() {
                return new ResumeConfiguration(this);
            }
        }

        private ResumeConfiguration(Builder builder) {
            this.pause = builder.pause;
            this.disableTrickplay = builder.disableTrickplay;
        }
    }

    /**
     * Holding the view in a weak reference means the delegate does not keep the view alive. Every
     * method checks the reference and does nothing with the player once the view is gone. A null
     * view throws at once.
     */
    public PlayerViewLifecycleDelegate(@NonNull IPlayerView playerView) {
        if (playerView == null) {
            throw new NullPointerException("NULL player view not permitted!");
        }
        this.playerViewWeakReference = new WeakReference<>(playerView);
        this.lifecycleListeners = new ArrayList<>();
        this.resumeConfiguration = DEFAULT_RESUME_CONFIGURATION;
    }

    /**
     * Call this from your Activity or Fragments onStart() method.
     */
    public void start(@NonNull Activity activity) {
        // reset tracking values if start is called
        Log.i(TAG, "Start");
        // Clearing the flag lets the next releasePlayer run again.
        released = false;
        // Keeps the screen on while the activity is started.
        acquireScreensaverLock(activity);
        for (LifecycleListener ll : lifecycleListeners) {
            ll.onPostStart();
        }
    }

    /**
     * With this call you can reopen playback after it was stopped in {@link #releasePlayer(boolean)}.
     */
    public void resume() {
        Log.i(TAG, "Resume");
        released = false;
        final IPlayerView playerView = this.playerViewWeakReference.get();
        // savedState is non-null only after a release that has not been reopened yet. Without both
        // it and a live view, nothing is restored and no resume listener is called.
        if (savedState != null && playerView != null) {
            // getPlayerController creates a new controller if the view has none.
            PlayerController playerController = playerView.getPlayerController();

            // These hold what the last release without background playback captured, or null if
            // there was none.
            playerController.setAdLoader(adLoader);
            playerController.setExternalSourceSelector(externalSourceSelector);
            playerController.setInternalSourceSelectorFactory(internalSourceSelectorFactory);
            playerController.setSSLSocketFactory(sslSocketFactory);
            if (analyticsSession != null) {
                playerController.setAnalyticsSession(analyticsSession);
            }
            // If a focus loss listener was captured, it is set, and otherwise the captured audio
            // focus callback is used.
            if (audioFocusLossListener != null) {
                playerController.setAudioFocusLossListener(audioFocusLossListener);
            } else {
                playerController.setAudioFocusCallback(this.audioFocusCallback);
            }

            // For a backgrounded controller, savedState is kept rather than cleared, so a later
            // resume can still reopen it.
            if (!playerController.isBackgrounded()) {
                playerController.setSubtitlesStyle(subtitlesStyle);
                try {
                    // openState runs on the player looper. Any exception is logged, and savedState
                    // is cleared in finally, so a failing state is not tried again.
                    HandlerRunner.run(() -> {
                        playerController.openState(savedState);
                    }, new Handler(playerController.getPlayerLooper()));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to resume playback: " + e.getMessage(), e);
                } finally {
                    savedState = null;
                }
            }

            for (LifecycleListener ll : lifecycleListeners) {
                ll.onPostResume(playerController);
            }
        }
    }

    /**
     * Call Release Player when the hosting Activity's OnPause method is called to save the
     * player state and release the Player.
     *
     * @param background_playback True to continue playing audio in background.
     *                            False to destroy the player after saving its state.
     */
    public void releasePlayer(boolean background_playback) {

        // Repeated calls do nothing until start or resume clears the flag, including the
        // releasePlayer(false) inside destroy.
        if (released) {
            return;
        }

        for (LifecycleListener ll : lifecycleListeners) {
            ll.onBeforeRelease(background_playback);
        }

        Log.i(TAG, "Release [background playback: " + background_playback + "]");
        released = true;
        backgroundReleased = background_playback;
        IPlayerView playerView = this.playerViewWeakReference.get();
        if (playerView != null) {
            // State is saved in both modes, so resume can reopen it even after background
            // playback.
            PlayerController playerController = playerView.getPlayerController();
            Handler handler = new Handler(playerController.getPlayerLooper());
            savePlayerState(playerController, handler);

            // The collaborators are read before the controller is destroyed, so resume can give
            // them to the next controller.
            if (!background_playback) {
                adLoader = playerController.getAdLoader();
                externalSourceSelector = playerController.getExternalSourceSelector();
                internalSourceSelectorFactory = playerController.getInternalSourceSelectorFactory();
                sslSocketFactory = playerController.getSSLSocketFactory();
                analyticsSession = playerController.getAnalyticsSession();
                audioFocusCallback = playerController.getAudioFocusCallback();
                audioFocusLossListener = playerController.getAudioFocusLossListener();

                // The controller is destroyed on its own player looper.
                HandlerRunner.run(playerController::destroy, handler);
            }
        }

        for (LifecycleListener ll : lifecycleListeners) {
            ll.onPostRelease(background_playback);
        }
    }

    /**
     * Destroys the Player and also releases the attached Ad-Loader and Analytics-Session.
     */
    void destroy() {
        // Called when the view is detached. If the player was already released without background
        // playback, this releasePlayer call returns at once and only the stored objects below are
        // freed.
        if (released && backgroundReleased) {
            released = false;
        }
        releasePlayer(false);
        if (this.adLoader != null) {
            adLoader.release();
            this.adLoader = null;
        }
        this.externalSourceSelector = null;
        this.internalSourceSelectorFactory = null;
        this.sslSocketFactory = null;
        if (analyticsSession != null) {
            this.analyticsSession.release();
            this.analyticsSession = null;
        }
        for (LifecycleListener ll : lifecycleListeners) {
            ll.onPostDestroy();
        }
        // After clearing, the delegate notifies no one, so a listener must be added again to be
        // called.
        lifecycleListeners.clear();
    }

    /**
     * Add a custom LifeCycleListener.
     */
    public void addLifecycleListener(@NonNull LifecycleListener lifecycleListener) {
        lifecycleListeners.add(lifecycleListener);
    }

    /**
     * Remove the LifeCycleListener.
     */
    public void removeLifecycleListener(@NonNull LifecycleListener lifecycleListener) {
        lifecycleListeners.remove(lifecycleListener);
    }

    /**
     * Configure what the player should do when containing activity resumes.
     */
    public void setResumeConfiguration(@NonNull ResumeConfiguration resumeConfiguration) {
        // Null is rejected here rather than failing later in savePlayerState.
        this.resumeConfiguration = Assertions.checkNotNull(resumeConfiguration);
    }

    /**
     * Save the player state in the savedState class variable
     */
    private void savePlayerState(@NonNull PlayerController playerController, @NonNull Handler handler) {

        Log.i(TAG, "Saving player state");

        Bundle state = new Bundle();

        // saveState runs on the player looper. If it returns false, only an error is logged and
        // the Bundle is still stored as savedState.
        boolean result = HandlerRunner.run(() -> playerController.saveState(state), false, handler);

        if (!result) {
            Log.e(TAG, "Error saving player state from PlayerController");
        }

        // This overrides whatever saveState wrote, so by default a resumed player starts with
        // trickplay off.
        if(resumeConfiguration.disableTrickplay) {
            state.putBoolean("INTENT_TRICKPLAY_ENABLED", false);
        }

        if(resumeConfiguration.pause) {
            state.putBoolean("INTENT_START_PLAYING", false);
        }

        savedState = state;

        // The style is reapplied in resume before openState, but only when the controller is not
        // backgrounded.
        subtitlesStyle = playerController.getSubtitlesStyle();
    }


    /**
     * Prevent the screen to get dimmed.
     */
    private void acquireScreensaverLock(Activity activity) {
        // Adds FLAG_KEEP_SCREEN_ON to the activity window, which keeps the display from dimming
        // while that window is visible.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static final String TAG = "PlayerLifecycle";

    private @NonNull final WeakReference<IPlayerView> playerViewWeakReference;
    private @Nullable Bundle savedState;
    private @Nullable final Collection<LifecycleListener> lifecycleListeners;
    private boolean released;
    private boolean backgroundReleased;
    private @Nullable AdLoader adLoader;
    private @Nullable ExternalSourceSelector externalSourceSelector;
    private @Nullable InternalSourceSelector.Factory internalSourceSelectorFactory;
    private @Nullable SSLSocketFactory sslSocketFactory;
    private @Nullable AnalyticsSession analyticsSession;
    private @Nullable AudioFocusCallback audioFocusCallback;
    private @Nullable AudioFocusLossListener audioFocusLossListener;
    private @NonNull ResumeConfiguration resumeConfiguration;

    @Nullable
    SubtitlesStyle subtitlesStyle;

    /**
     * Call order per cycle: onPostStart after start, onBeforeRelease and onPostRelease around a
     * release, onPostResume with the restored controller, and onPostDestroy once before the
     * listeners are cleared.
     */
    public interface LifecycleListener {
        void onPostStart();

        void onPostResume(@NonNull PlayerController playerController);

        void onBeforeRelease(boolean backgroundPlayback);

        void onPostRelease(boolean backgroundPlayback);

        void onPostDestroy();
    }

}
