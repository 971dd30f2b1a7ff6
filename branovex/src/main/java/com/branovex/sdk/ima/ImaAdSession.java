/*
 * Adapts one IMA ad flow to two player views. An AdsLoader requests ads for an ImaAdRequest tag
 * url, and the resulting AdsManager drives playback through the inner ImaVideoAdPlayer, which
 * opens ad urls on the ad player's controller. Ad events become content pause and resume calls on
 * the registered listeners. Player state flows back through two player listeners that feed IMA's
 * callbacks and the content progress provider. adsManager, currentRequest, pendingRequest and the
 * lifecycle flags are shared by all these paths, so a request still waiting for its manager when
 * the session is paused is submitted again on resume.
 */
package com.branovex.sdk.ima;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.AdSession;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * An interface to advertisements handled by the Google IMA SDK plugin.
 */
class ImaAdSession implements AdSession, AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {


    private static final String TAG = "ImaAdSession";
    /**
     * Passed to every AdsRequest; its controller is swapped to null on lifecyclePause and back on
     * lifecycleResume.
     */
    private ImaProgressProvider contentProgressProvider = new ImaProgressProvider();
    @NonNull
    private List<Listener> adListeners = new ArrayList<>(1);
    /**
     * Filled by IMA through ImaVideoAdPlayer.addCallback and fired by adPlayerListener and by
     * ImaVideoAdPlayer when a playback state cannot be built.
     */
    @NonNull
    private List<VideoAdPlayer.VideoAdPlayerCallback> videoAdCallbacks = new ArrayList<>(1);

    private Context context;
    private AdDisplayContainer adDisplayContainer;
    @Nullable
    private AdsLoader adsLoader;
    private IPlayerView contentPlayerView;
    private IPlayerView adPlayerView;
    @Nullable
    private AdsManager adsManager;
    private ImaVideoAdPlayer adPlayer;
    private boolean isLifecyclePaused;
    private boolean isAdPlaying;
    private boolean isPausedInAdPlay;

    /**
     * Holds currentRequest across a pause when no manager had loaded yet; lifecycleResume consumes
     * and clears it.
     */
    @Nullable
    private AdRequest pendingRequest;
    /**
     * Set only when requestAds submits, and cleared on ALL_ADS_COMPLETED; while set without a
     * manager, isLoaded is false and a content error of type 21 retries it.
     */
    @Nullable
    private AdRequest currentRequest;


    /**
     * Creates a new {@link ImaAdSession}.
     */
    ImaAdSession(@NonNull Context context, @Nullable ImaSdkSettings settings, @NonNull IPlayerView adPlayerView, @NonNull ViewGroup adOsdView, @NonNull IPlayerView contentPlayerView) {
        // Must be created before init, which hands adPlayer to the display container and sets its
        // controller.
        this.adPlayer = new ImaVideoAdPlayer();
        init(context, settings, adPlayerView, adOsdView, contentPlayerView);

    }


    /**
     * Requests ads for the given {@link AdRequest}.
     *
     * @return true, if the ad request has been submitted, false otherwise.
     */
    @Override
    public boolean requestAds(@NonNull AdRequest request) {
        boolean submitted = false;
        // Any previous ad flow is destroyed first, so each request starts without an old manager
        // firing events.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        // Null after lifecycleStop, so requests after a stop return false.
        if (adsLoader != null) {
            adsLoader.contentComplete();
            // Null for requests of another provider; null or empty urls leave submitted false and
            // currentRequest unchanged.
            String url = ImaAdRequest.getTagUrl(request);
            if (url != null && !url.isEmpty()) {
                Log.d(TAG, "Request ads");
                AdsRequest adsRequest = ImaSdkFactory.getInstance().createAdsRequest();
                adsRequest.setAdTagUrl(url);
                adsRequest.setAdDisplayContainer(adDisplayContainer);
                adsRequest.setContentProgressProvider(contentProgressProvider);
                adsLoader.requestAds(adsRequest);
                currentRequest = request;
                submitted = true;
            }
        }
        return submitted;
    }

    @Override
    public void addListener(@NonNull Listener adListener) {
        if (!adListeners.contains(adListener)) {
            adListeners.add(adListener);
        }
    }

    @Override
    public void removeListener(@NonNull Listener adListener) {
        adListeners.remove(adListener);
    }

    @Override
    public boolean isPlaying() {
        return isAdPlaying;
    }


    @Override
    public boolean isLoaded() {
        // if we requested an ad but we didn't load it, we are waiting
        return adsManager != null || currentRequest == null;
    }

    @Override
    public void lifecyclePause() {
        // Player controllers are detached below, so the ad player loads urls as pendingUrl and
        // content progress reads as not ready until resume.
        isPausedInAdPlay = adPlayerView.getPlayerController().isPlaying();
        if (adsManager != null) {
            if (isAdPlaying) {
                adsManager.pause();
            }
        } else {
            // No manager yet means the request is still loading; onAdsManagerLoaded will drop its
            // result while paused, so the request is kept for lifecycleResume to submit again.
            pendingRequest = currentRequest;
        }
        adPlayerView.getLifecycleDelegate().releasePlayer(false);
        adPlayer.setPlayerController(null);
        contentProgressProvider.setPlayerController(null);
        // Read by onAdsManagerLoaded and the LOADED event so that nothing starts while paused.
        isLifecyclePaused = true;
    }

    @Override
    public void lifecycleResume() {
        // Reattaches both listeners and controllers detached or released by lifecyclePause before
        // the player resumes.
        adPlayerView.getPlayerController().addPlayerListener(adPlayerListener);
        adPlayer.setPlayerController(adPlayerView.getPlayerController());
        contentPlayerView.getPlayerController().addPlayerListener(contentPlayerListener);
        contentProgressProvider.setPlayerController(contentPlayerView.getPlayerController());
        adPlayerView.getLifecycleDelegate().resume();
        if (adsManager != null) {
            if (isAdPlaying) {
                // Listeners are told again to pause content so the ad view is restored before the
                // manager resumes the ad.
                Ad ad = getCurrentAd();
                for (Listener listener : adListeners) {
                    listener.onContentPauseRequested(ad);
                }
                adsManager.resume();
            }
        } else if (pendingRequest != null) {
            // requestAds clears nothing on its own, so pendingRequest is reset here after the
            // retry.
            requestAds(pendingRequest);
            pendingRequest = null;
        }

        isLifecyclePaused = false;
    }

    @Override
    public void lifecycleStop() {
        // Once the loader is null, requestAds and the retry in contentPlayerListener both do
        // nothing.
        if (adsManager != null) {
            adsManager.destroy();
            adsManager = null;
        }
        if (adsLoader != null) {
            adsLoader.contentComplete();
            adsLoader = null;
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        Log.d(TAG, "onAdsManagerLoaded");
        // A manager arriving while paused is ignored; the request is then retried from
        // pendingRequest on resume.
        if (!isLifecyclePaused) {
            // Init ad manager
            adsManager = event.getAdsManager();
            if (adsManager != null) {
                // The session listens on both loader and manager, so onAdError and onAdEvent serve
                // both sources.
                adsManager.addAdErrorListener(this);
                adsManager.addAdEventListener(this);
                adsManager.init();
            }
        }
    }


    @Override
    public void onAdEvent(AdEvent event) {
        Log.d(TAG, "AdEvent: " + event.getType());
        switch (event.getType()) {
            case LOADED:
                // Playback is started only when not paused; a manager loaded but paused stays
                // initialised and idle until resume.
                if (adsManager != null && !isLifecyclePaused) {
                    adsManager.start();
                }
                break;
            case CONTENT_PAUSE_REQUESTED:
                // Listeners are notified before isAdPlaying is set, so isPlaying returns false
                // inside onContentPauseRequested.
                Ad ad = getCurrentAd();
                for (Listener listener : adListeners) {
                    listener.onContentPauseRequested(ad);
                }
                isAdPlaying = true;
                break;
            case CONTENT_RESUME_REQUESTED:
                // Cleared before notifying, so isPlaying already returns false inside
                // onContentResumeRequested.
                isAdPlaying = false;
                for (Listener listener : adListeners) {
                    listener.onContentResumeRequested();
                }
                break;
            case ALL_ADS_COMPLETED:
                isAdPlaying = false;
                // Clearing the request makes isLoaded true and stops the type 21 handler from
                // requesting the same ads again.
                currentRequest = null;
                if (adsManager != null) {
                    adsManager.destroy();
                    adsManager = null;
                }
                break;
        }
    }

    @Nullable
    @Override
    public List<Float> getCuePoints() {
        // Null, not empty, when no manager is loaded.
        return adsManager != null ? adsManager.getAdCuePoints() : null;

    }


    @NonNull
    private Ad getCurrentAd() {
        // With no manager or no current IMA ad, a default Ad with unset fields is returned.
        Ad ad = new Ad();
        if (adsManager != null) {
            com.google.ads.interactivemedia.v3.api.Ad adIma = adsManager.getCurrentAd();
            if (adIma != null) {
                ad.position = getSdkAdPosition(adIma);
                ad.durationSeconds = adIma.getDuration();
                ad.id = adIma.getAdId();
                ad.title = adIma.getTitle();
                ad.streamType = 1;
                ad.playerType = 1;
            }
        }

        return ad;
    }

    // 0 = pre-roll, 1 = mid-roll, 2 = post-roll
    private int getSdkAdPosition(@Nullable com.google.ads.interactivemedia.v3.api.Ad adIma) {
        // Pod index 0 gives 0 and -1 gives 2; any other index, such as 3, or a missing ad or pod
        // info, gives 1.
        int position = 1;
        if (adIma != null) {
            AdPodInfo info = adIma.getAdPodInfo();
            if (info != null) {
                if (info.getPodIndex() == 0) {
                    position = 0;
                } else if (info.getPodIndex() == -1) {
                    position = 2;
                }
            }
        }
        return position;
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        Log.e(TAG, "AdError: " + event.getError().getMessage());
        // currentRequest is kept here, so with connectivity checks enabled a content error of type
        // 21 can request the same ads again.
        isAdPlaying = false;
        if (!PlayerSDK.ENABLE_CONNECTIVITY_CHECKS) {
            // without connectivity checks, resume content on any ad error
            for (Listener listener : adListeners) {
                listener.onContentResumeRequested();
            }
        }
    }


    private void init(@NonNull Context context, @Nullable ImaSdkSettings settings, @NonNull IPlayerView adPlayerView, @NonNull ViewGroup adOsdView, @NonNull IPlayerView contentPlayerView) {
        this.context = context;
        this.adPlayerView = adPlayerView;
        this.contentPlayerView = contentPlayerView;

        // Without settings, the loader is built with the SDK's default settings.
        if (settings != null) {
            adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, settings);
        } else {
            adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context);
        }
        // Both listener kinds are registered on the loader; the manager gets its own in
        // onAdsManagerLoaded.
        if (adsLoader != null) {
            adsLoader.addAdErrorListener(this);
            adsLoader.addAdsLoadedListener(this);
        }


        // Binds ImaVideoAdPlayer as the ad renderer and the osd view as the container for IMA's
        // overlay UI.
        adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        if (adDisplayContainer != null) {
            adDisplayContainer.setPlayer(adPlayer);
            adDisplayContainer.setAdContainer(adOsdView);
        }

        adPlayerView.getPlayerController().addPlayerListener(adPlayerListener);
        contentPlayerView.getPlayerController().addPlayerListener(contentPlayerListener);
        adPlayer.setPlayerController(adPlayerView.getPlayerController());
        contentProgressProvider.setPlayerController(contentPlayerView.getPlayerController());
    }

    private PlayerListener contentPlayerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            Log.d(TAG, "Content playback state: " + state);
            switch (state) {
                case Finished:
                    // contentComplete tells IMA the content has ended so that post-roll ads can
                    // play.
                    if (adsLoader != null) {
                        adsLoader.contentComplete();
                    }
                    break;
            }
        }

        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            Log.d(TAG, "content error: " + error.getMessage());
            // connectivity regained: recreate the loader and retry the pending request
            if (error.getType() == 21) {
                // Runs only while a submitted request has no manager, for example after a failed
                // load.
                if (adsManager == null && currentRequest != null) {
                    if (adsLoader != null) {
                        // A new loader is built with the old loader's settings and needs its own
                        // listeners registered before requestAds submits again.
                        ImaSdkSettings settings = adsLoader.getSettings();
                        adsLoader.contentComplete();
                        adsLoader = null;
                        adsLoader = ImaSdkFactory.getInstance().createAdsLoader(context, settings);
                        if (adsLoader != null) {
                            adsLoader.addAdErrorListener(ImaAdSession.this);
                            adsLoader.addAdsLoadedListener(ImaAdSession.this);
                        }
                        requestAds(currentRequest);
                    }
                }
            }
        }
    };
    private PlayerListener adPlayerListener = new AbstractPlayerListener() {
        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            // Positions reported while paused, buffering or stopped are not forwarded to
            // listeners.
            if (adPlayerView != null && adPlayerView.getPlayerController().getPlayerState() == PlayerController.State.Playing) {
                for (Listener listener : adListeners) {
                    listener.onAdSetPlaybackPosition(positionMs);
                }
            }
        }

        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            Log.d(TAG, "ads error: " + error.getMessage());
            // Type 20, logged as waiting for connectivity, pauses the manager, and type 21 resumes
            // it. Other errors go to IMA as a playback error.
            if (error.getType() == 20) {
                Log.d(TAG, "waiting for connectivity");
                if (adsManager != null) {
                    adsManager.pause();
                }
            } else if (error.getType() == 21) {
                Log.d(TAG, "regained connectivity");
                if (adsManager != null) {
                    adsManager.resume();
                }
            } else {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : videoAdCallbacks) {
                    callback.onError();
                }
            }
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            Log.d(TAG, "Ad playback state: " + state);
            switch (state) {
                // Only Playing and Finished are forwarded to IMA; all other states are ignored.
                case Playing:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : videoAdCallbacks) {
                        callback.onPlay();
                    }

                    break;
                case Finished:
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : videoAdCallbacks) {
                        callback.onEnded();
                    }

                    break;
            }
        }
    };

    /**
     * Renders IMA ads on the ad player's controller. Urls loaded while no controller is set are
     * held in pendingUrl until playAd.
     */
    private class ImaVideoAdPlayer implements VideoAdPlayer {
        @Nullable
        private PlayerController playerController;
        @Nullable
        private String pendingUrl;

        void setPlayerController(@Nullable PlayerController registeredPlayer) {
            playerController = registeredPlayer;
        }

        /**
         * Starts playing an ad. This may be called for preloaded or autoplay ads.
         */
        @Override
        public void playAd() {
            // Does nothing with no controller; lifecycleResume reattaches it and the manager
            // resumes.
            if (playerController != null) {
                if (pendingUrl != null) {
                    // A url stored by loadAd while detached is opened here with playWhenReady
                    // true, because the load never reached the player.
                    PlaybackState state = createPlaybackState(pendingUrl, 0, true);
                    if (state != null) {
                        playerController.open(state);
                    } else {
                        // notify the sdk, so it won't be blocked
                        for (VideoAdPlayerCallback callback : videoAdCallbacks) {
                            callback.onError();
                        }
                    }
                    pendingUrl = null;
                } else {
                    playerController.play();
                }
            }
        }

        /**
         * Loads an ad.
         */
        @Override
        public void loadAd(String url) {
            // without a player controller we just store the url
            if (playerController != null) {
                // Opens the ad without playing; playAd then calls play on the same controller.
                PlaybackState state = createPlaybackState(url, 0, false);
                if (state != null) {
                    playerController.open(state);
                } else {
                    // notify the sdk, so it won't be blocked
                    for (VideoAdPlayerCallback callback : videoAdCallbacks) {
                        callback.onError();
                    }
                }
            } else {
                pendingUrl = url;
            }
        }

        /**
         * Pauses the ad video.
         */
        @Override
        public void pauseAd() {
            // no-op
        }

        /**
         * Resumes the ad video.
         */
        @Override
        public void resumeAd() {
            // no-op
        }

        /**
         * Stops playing an ad.  Any ad playback state should be cleaned up when this is called.
         */
        @Override
        public void stopAd() {
            // Without a controller there is nothing to release.
            if (playerController != null) {
                playerController.release();
            }
        }

        /**
         * Adds a callback to receive video ad player events.
         */
        @Override
        public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            // Add the video player callback to the list of active callbacks.
            if (videoAdPlayerCallback != null && !videoAdCallbacks.contains(videoAdPlayerCallback)) {
                // Null and duplicate callbacks are ignored, so each callback fires once per event.
                videoAdCallbacks.add(videoAdPlayerCallback);
            }
        }

        /**
         * Removes a callback from the video player.
         */
        @Override
        public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
            if (videoAdPlayerCallback != null) {
                videoAdCallbacks.remove(videoAdPlayerCallback);
            }
        }

        /**
         * Returns a VideoProgressUpdate object for the ad's current time and duration.
         */
        @Override
        public VideoProgressUpdate getAdProgress() {
            // Without a controller, for example between lifecyclePause and lifecycleResume, IMA
            // gets VIDEO_TIME_NOT_READY.
            if (playerController != null) {
                return new VideoProgressUpdate(
                        /*currentTimeMs=*/ playerController.getPosition() / 1000,
                        /*durationMs=*/ playerController.getDuration() / 1000);
            } else {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        }


        @Nullable
        private PlaybackState createPlaybackState(@NonNull String url, long positionUs, boolean playWhenReady) {
            PlaybackState state = null;
            try {
                // Any exception from the constructor is logged and turned into null; callers then
                // fire onError so IMA moves on.
                state = new PlaybackState(url, positionUs, playWhenReady);
            } catch (Exception e) {
                Log.e(TAG, "Error creating playback state: " + e.getMessage());
            }
            return state;
        }
    }


}
