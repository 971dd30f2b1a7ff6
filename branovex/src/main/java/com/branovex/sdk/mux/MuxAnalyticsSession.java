/*
 * Feeds branovex player activity into a Mux MuxPlayerListener, with one listener per Mux session.
 * Lifecycle calls (start, stop, release, detach) are posted to a private HandlerThread and run
 * there in call order. Ad, state, error and seek notifications go straight from the caller's
 * thread to whatever listener currently exists. Starting builds the listener from the metadata
 * bundles parsed by MuxPlugin and announces it with a PlayerReadyEvent. Stopping either releases
 * the listener or, when the session is kept in background, only ends the view and detaches the
 * controller so a later start reuses it, and MuxApiManager hears of each session start and stop in
 * pairs.
 */
package com.branovex.sdk.mux;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;
import com.branovex.utils.HandlerRunner;
import com.branovex.utils.TimeUtils;
import com.mux.stats.sdk.core.CustomOptions;
import com.mux.stats.sdk.core.events.playback.EndedEvent;
import com.mux.stats.sdk.core.events.playback.PauseEvent;
import com.mux.stats.sdk.core.events.playback.PlayerReadyEvent;
import com.mux.stats.sdk.core.model.CustomerData;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

/**
 * AnalyticsSession that uses Mux for analytics.
 *
 * @hide
 */
public class MuxAnalyticsSession extends AnalyticsSession {

    private static final String TAG = "MuxAnalyticsSession";
    @Nullable
    private final String environmentKey;
    /**
     * Value given at construction. Each start recomputes keepSessionInBackground from it plus the
     * stream metadata, so a per-stream override never outlives that stream.
     */
    private final boolean defaultKeepSessionInBackground;
    /**
     * Single worker thread on which every *Dispatched method runs. It is started in the
     * constructor and quit only by releaseInternal.
     */
    @NonNull
    private final HandlerThread handlerThread = new HandlerThread(TAG);
    @NonNull
    private final Handler handler;
    /**
     * Last config seen by onOpenState. It is handed to the listener on every start and may still
     * be null then.
     */
    private PlayerConfig playerConfig;
    /**
     * Non-null exactly while a Mux session is open; its controller is null while the session is
     * detached.
     */
    private MuxPlayerListener muxListener;
    /**
     * Effective flag read by stopInternalDispatched. It is written on the worker thread at each
     * start.
     */
    private boolean keepSessionInBackground;

    /**
     * The thread must be started before getLooper is called, otherwise the Handler would have no
     * looper to bind to.
     */
    MuxAnalyticsSession(@Nullable final String environmentKey, final boolean keepSessionInBackground) {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.environmentKey = environmentKey;
        this.defaultKeepSessionInBackground = keepSessionInBackground;
        this.keepSessionInBackground = keepSessionInBackground;
    }

    @NonNull
    public Class id() {
        return this.getClass();
    }

    public void onDestroy(@NonNull PlayerController playerController) {

    }

    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle metaDataBundle) {
    }

    /**
     * Only stored here; the config reaches the listener at the next start.
     */
    public void onOpenState(@NonNull PlayerController playerController, @NonNull PlayerConfig playerConfig) {
        this.playerConfig = playerConfig;
    }

    /**
     * Posting keeps starts ordered with stop, detach and release calls that other threads make.
     */
    public void startInternal(@NonNull final PlayerController playerController, @NonNull final AnalyticsMetaData analyticsMetaData) {
        handler.post(() -> startInternalDispatched(playerController, analyticsMetaData));
    }

    public void stopInternal() {
        handler.post(this::stopInternalDispatched);
    }

    /**
     * quitSafely runs in the same task right after the session is closed, so tasks already queued
     * still run first. Posts that arrive after the looper has quit are not run.
     */
    public void releaseInternal() {
        handler.post(() -> {
            releaseInternalDispatched();
            Log.d(TAG, "Release AnalyticsSession thread");
            handlerThread.quitSafely();
        });
    }

    public void detachFromControllerInternal() {
        handler.post(this::detachFromControllerInternalDispatched);
    }

    /**
     * Forwarded directly, not posted. Does nothing while no session is open, e.g. after a stop
     * that released the listener.
     */
    public void adStartInternal(final Ad ad) {
        final MuxPlayerListener listener = muxListener;
        if (listener != null) {
            listener.adStart(ad);
        }
    }

    public void adStopInternal() {
        final MuxPlayerListener listener = muxListener;
        if (listener != null) {
            listener.adStop();
        }
    }

    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
    }

    public void reportPlayerStateInternal(final PlayerController.State state) {
        final MuxPlayerListener listener = muxListener;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Only the message and description are passed on to the listener.
     */
    public void sendErrorInternal(String errorMessage, String errorDescription, int severity) {
        final MuxPlayerListener listener = muxListener;
        if (listener != null) {
            listener.error(errorMessage, errorDescription);
        }

    }

    public void seekStartInternal(final long newPositionUs) {
        final MuxPlayerListener listener = muxListener;
        if (listener != null) {
            listener.seekStart(newPositionUs);
        }
    }

    public void seekEndInternal() {

    }

    /**
     * Three cases. With no listener, a new session is built. A listener detached from any
     * controller is reattached to playerController. A listener already on this controller only
     * gets its background flag and config refreshed.
     */
    private void startInternalDispatched(@NonNull PlayerController playerController,
                                         @NonNull AnalyticsMetaData analyticsMetaData) {
        // Restarting with the same controller is allowed; a different controller must be detached
        // first.
        final PlayerController currentController = muxListener == null ? null : muxListener.getController();
        if (currentController != null && currentController != playerController) {
            throw new IllegalStateException("Cannot start session while being attached " +
                    "to another PlayerController. Missing detachFromController() call?");
        }

        // Example: the session was constructed with true but the stream metadata holds false, so
        // this stream's stop will fully end the session.
        this.keepSessionInBackground = MuxPlugin.keepSessionInBackground(analyticsMetaData, defaultKeepSessionInBackground);

        // A new listener means a new session, so the manager is notified here and again in
        // stopSession when the listener is released.
        boolean init = muxListener == null;
        if (init) {
            MuxApiManager.getInstance().onSessionStarted();

            Bundle customerDataBundle = null;
            Bundle customOptionsBundle = null;
            if (analyticsMetaData.extra != null) {
                customerDataBundle = analyticsMetaData.extra.getBundle(MuxPlugin.EXTRA_MUX_CUSTOMER_DATA);
                customOptionsBundle = analyticsMetaData.extra.getBundle(MuxPlugin.EXTRA_MUX_CUSTOM_OPTIONS);
            }

            final CustomOptions customOptions = MuxPlugin.customOptionsFromBundle(customOptionsBundle);


            // The duration is read on the player's own looper through this HandlerRunner, because
            // this method runs on the worker thread.
            final CustomerVideoData customerVideoData = prepareCustomerVideoData(
                    playerController,
                    new HandlerRunner(new Handler(playerController.getPlayerLooper())),
                    analyticsMetaData);

            // Parsed a second time here, and the enriched video data built above then replaces the
            // parsed copy.
            final CustomerData customerData = MuxPlugin.customerDataFromBundle(customerDataBundle);
            customerData.setCustomerVideoData(customerVideoData);

            // copy environment key from plugin config if not provided manually
            CustomerPlayerData customerPlayerData = customerData.getCustomerPlayerData();

            // Key from the stream metadata. When both it and the constructor key exist and differ,
            // the metadata key is kept and only a warning is logged. If neither exists, the
            // listener is still created after an error is logged.
            final String pluginEnvKey = customerPlayerData.getEnvironmentKey();
            if (environmentKey != null) {
                if (pluginEnvKey == null) {
                    customerPlayerData.setEnvironmentKey(environmentKey);
                } else if (!environmentKey.equals(pluginEnvKey)) {
                    Log.w(TAG, "Different Mux environment keys found! Ignoring Plugin Environment key");
                }
            } else if (pluginEnvKey == null) {
                // neither plugin environment key is provided nor per stream metadata
                Log.e(TAG, "No Mux environment key provided!");
            }

            customerData.setCustomerPlayerData(customerPlayerData);


            // The listener shares the worker handler, so its dispatches stay on the same thread as
            // these lifecycle steps.
            muxListener = new MuxPlayerListener(handler, playerController, customerData, customOptions);
            // trigger first dispatch.
            muxListener.dispatch(new PlayerReadyEvent(null));

        } else if (currentController == null) {
            // Just reset the controller as we already have a muxListener
            muxListener.setPlayerController(playerController);
        }

        // always update the player config (this could be null if we're starting this plugin too "early"
        // but that'd be ok)
        muxListener.setPlayerConfig(this.playerConfig);
    }

    /**
     * Keeps the listener and its session open but cuts them from the controller, which lets a
     * later start with any controller pass the check in startInternalDispatched.
     */
    private void resetPlayerController() {
        if (muxListener != null) {
            muxListener.setPlayerController(null);
        }
    }

    /**
     * A second call does nothing, so onSessionStopped is reported once per onSessionStarted.
     */
    private void stopSession() {
        if (muxListener != null) {
            muxListener.release();
            muxListener = null;
            MuxApiManager.getInstance().onSessionStopped();
        }
    }

    /**
     * With background keeping on, the view gets a pause and an end event, but the session stays
     * open for the next start to reattach to.
     */
    private void stopInternalDispatched() {
        if (!keepSessionInBackground) {
            stopSession();
        } else {
            if (muxListener != null) {

                muxListener.dispatch(new PauseEvent(null));
                muxListener.dispatch(new EndedEvent(null));
            }
            resetPlayerController();
        }
    }

    private void releaseInternalDispatched() {
        stopSession();
    }

    private void detachFromControllerInternalDispatched() {
        resetPlayerController();
    }

    /**
     * Builds video data from the stream's customer data bundle plus facts known to the player; the
     * live flag and asset id always overwrite the bundle values. A duration already in the bundle
     * wins. Otherwise a non-zero durationSeconds is used, and failing that the player's duration,
     * unless it reports -1.
     */
    @NonNull
    static CustomerVideoData prepareCustomerVideoData(@NonNull final PlayerController playerController,
                                                      @NonNull HandlerRunner playerHandler,
                                                      @NonNull AnalyticsMetaData analyticsMetaData) {

        Bundle customerDataBundle = null;
        if (analyticsMetaData.extra != null) {
            customerDataBundle = analyticsMetaData.extra.getBundle(MuxPlugin.EXTRA_MUX_CUSTOMER_DATA);
        }

        final CustomerData customerData = MuxPlugin.customerDataFromBundle(customerDataBundle);

        final CustomerVideoData customerVideoData = customerData.getCustomerVideoData();

        customerVideoData.setVideoIsLive(analyticsMetaData.live);
        customerVideoData.setVideoId(analyticsMetaData.assetId);

        if (customerVideoData.getVideoDuration() == null) {
            // if AnalyticsMedatData has a provided duration then we prefer that
            if (analyticsMetaData.durationSeconds != 0) {
                customerVideoData.setVideoDuration((long) analyticsMetaData.durationSeconds);
            } else {
                // -1L is the default passed to run, and that value is treated below as an unknown
                // duration.
                final long durationUs = playerHandler.run(playerController::getDuration, -1L);
                if (durationUs != -1) {
                    customerVideoData.setVideoDuration(TimeUtils.us2s(durationUs));
                }
            }
        }

        // With no path, neither the source URL nor the stream type is set.
        final String path = playerController.getPath();
        if (path != null) {
            // The source URL should allow to identify the stream
            customerVideoData.setVideoSourceUrl(path);
            final String videoStreamType;
            // Maps the format code from guessFormat to a stream type label; any code outside 0 to
            // 3 is reported as "Unknown".
            switch (PlayerConfig.guessFormat(path)) {
                case 0:
                    videoStreamType = "DASH";
                    break;
                case 1:
                    videoStreamType = "HLS";
                    break;
                case 2:
                    videoStreamType = "SmoothStreaming";
                    break;
                case 3:
                    videoStreamType = "MP4";
                    break;
                default:
                    videoStreamType = "Unknown";
                    break;
            }
            customerVideoData.setVideoStreamType(videoStreamType);
        }

        return customerVideoData;
    }

}
