/*
 * Connects the player's ad pipeline to the IMA SDK for client-side ads. The player calls
 * createMediaSource, which wraps the content source in an AdsMediaSource that drives the inner
 * AdsLoaderImpl. AdsLoaderImpl owns the current IMA ads loader, rebuilds it for every scheduled
 * request, and forwards the player, content types and prepare results to it. IMA ad and error
 * events come back through the two listener fields and are turned into AdInterface callbacks on
 * the current PlayerController. setPlayerController must be called before createMediaSource,
 * because without a controller the media source fails and no events are delivered.
 */
package com.branovex.sdk.ima;

import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.player.ChunkSampleSourceListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.android.player.exceptions.AdException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.AdViewProvider;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Player;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.source.ads.AdsLoader;
import com.branovex.media3.exoplayer.source.ads.AdsMediaSource;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;

@OptIn(markerClass = UnstableApi.class)
final class ImaAdsLoader implements AdLoader {
    private static final String TAG = "ImaAdsLoader";

    /**
     * Decided once in the constructor: the request's own value when it has one, otherwise the
     * plugin default. It is applied to every IMA loader built later, including those for ads
     * scheduled afterwards.
     */
    @Nullable
    private final Double playAdsAfterTimeSecOverride;

    @NonNull
    private final AdsLoaderImpl adsLoaderImpl;

    @NonNull
    private final AdViewProviderImpl adViewProvider;

    @NonNull
    private final AdApi adApi;

    @Nullable
    private PlayerController playerController;

    /**
     * The request given at construction. It decides whether the real ad view group is handed out,
     * and it supplies the tag URI placed on every Ad this class builds, even after scheduleAd has
     * loaded another tag.
     */
    @Nullable
    private ImaAdRequest adRequest;

    ImaAdsLoader(@Nullable ImaAdRequest adRequest, @Nullable ImaSdkSettings imaSdkSettings,
                 @Nullable Double defaultPlayAdsAfterTimeSec) {
        this.adRequest = adRequest;
        adApi = new AdApiImpl();
        adsLoaderImpl = new AdsLoaderImpl(imaSdkSettings);
        adViewProvider = new AdViewProviderImpl(ImaAdUtils.createAdFrameLayout());

        // Per-request playAdsAfterTimeSec takes precedence over the plugin default.
        if (adRequest != null && adRequest.playAdsAfterTimeSec != null) {
            this.playAdsAfterTimeSecOverride = adRequest.playAdsAfterTimeSec;
        } else {
            this.playAdsAfterTimeSecOverride = defaultPlayAdsAfterTimeSec;
        }

        //manual scheduling
        if (adRequest != null && adRequest.tagUrl != null) {
            // Only builds the IMA loader here. Ads are requested later, when the AdsMediaSource
            // calls start on adsLoaderImpl.
            adsLoaderImpl.createAdsLoader(adRequest);
        }
    }

    /**
     * Invoked when playAd request is made manually scheduled
     */
    @Override
    public void scheduleAd(@NonNull AdRequest adRequest) {
        // Unlike the constructor, this rebuilds the IMA loader and then requests ads right away.
        // If no media source has been started yet, requestAds does nothing beyond the build.
        ImaAdRequest imaAdRequest = ImaAdRequest.fromAdRequest(adRequest);
        if (imaAdRequest.tagUrl != null) {
            adsLoaderImpl.createAdsLoader(imaAdRequest);
            adsLoaderImpl.requestAds(imaAdRequest.tagUrl);
        } else {
            Log.e(TAG, "Schedule AD error: empty tag URL");
        }
    }

    @Nullable
    @Override
    public Ad getCurrentAd() {
        return adsLoaderImpl.getCurrentAd();
    }

    @Nullable
    public Ad getAdFromImaAd(@Nullable com.google.ads.interactivemedia.v3.api.Ad ad) {
        return adsLoaderImpl.getAdFromImaAd(ad);
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return adViewProvider.getRealAdViewGroup();
    }

    @Override
    public @NonNull
    AdApi getAdApi() {
        return adApi;
    }

    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        // Passing the controller already held does nothing, so the old controller is not told an
        // ad completed.
        if (this.playerController == playerController) {
            return;
        }

        // Before the old controller is detached while an ad is current, its AdInterface gets
        // adCompleted so it does not stay in an ad state.
        if (this.playerController != null && getCurrentAd() != null) {
            this.playerController.getAdInterface().adCompleted();
        }

        this.playerController = playerController;

        adsLoaderImpl.setPlayerController(playerController);

        // A null controller also detaches the player from the IMA loader.
        adsLoaderImpl.setPlayer(playerController != null ? playerController.getPlayer() : null);
    }

    @Override
    public void release() {
        adsLoaderImpl.release();
    }

    @Override
    public void createMediaSource(@NonNull Object adsId, @NonNull PlayerConfig playerConfig,
                                  @NonNull PlayerPlugin adsDisabledPlugin, @NonNull Listener listener) {
        if (playerController == null) {
            listener.onError(new IllegalArgumentException("PlayerController is null"));
            return;
        }

        // Get the ad tag URL from the ad request.
        String adTagUrl = playerConfig.adRequest != null && playerConfig.adRequest.request != null ? playerConfig.adRequest.request.getString("TAG_URL_KEY") : null;
        // With no tag, Uri.EMPTY is used. start() treats an empty tag as the signal to release an
        // IMA loader that already exists.
        Uri adTagUri = adTagUrl != null ? Uri.parse(adTagUrl) : Uri.EMPTY;

        // Create the underlying content source.
        AdsMediaSource adsMediaSource = new AdsMediaSource(playerController.createContentMediaSource(
                playerConfig, true, adsDisabledPlugin), new DataSpec(adTagUri), adsId, new AdsMediaSourceFactory(
                playerController), adsLoaderImpl, adViewProvider);

        boolean clientMidrollsScheduled = playerConfig.adSchedule != null;
        // Any client ad schedule, even an empty one, lets the source accept ads inserted after
        // preparation.
        if (clientMidrollsScheduled) {
            // With a client ad schedule, ads may be inserted asynchronously.
            adsMediaSource.setMayInsertAsyncAds(true);
        }
        // Source events are delivered on a handler tied to the player's looper, so the listener
        // runs on the player thread.
        adsMediaSource.addEventListener(new Handler(playerController.getPlayerLooper()),
                new ChunkSampleSourceListener(playerController));
        // The pre-roll adWillStart is sent right after the source is handed over. The STARTED
        // handler skips adWillStart for position 0 so it is not sent twice.
        listener.onMediaSource(adsMediaSource);

        // Callback that the pre-roll ad (position 0) will be triggered.
        playerController.getAdInterface().adWillStart(adsLoaderImpl.getBasicAd(0));
    }

    @Override
    public long onSetPosition(long timeUs) {
        // Positions pass through unchanged. Ad offsets are left to AdsMediaSource.
        return timeUs;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playerController != null) {
            ExoPlayer player = playerController.getPlayer();
            // Only buffering during ad playback is treated as an early hint that an ad is about to
            // start. The pre-roll (content position 0) was already announced in createMediaSource.
            if (player != null && player.isPlayingAd() && playbackState == Player.STATE_BUFFERING
                    && player.getContentPosition() != 0) {

                // Get the position.
                long position = playerController.getPlayer().getContentPosition();
                long duration = playerController.getPlayer().getContentDuration();

                // 2 = post-roll, 1 = mid-roll
                int type = position == duration ? 2 : 1;

                // Callback that an early ad will be triggered.
                Ad ad = adsLoaderImpl.getBasicAd(type);
                playerController.getAdInterface().adWillStart(ad);
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    /**
     * Registered on every IMA loader built by createAdsLoader. Events are dropped while no
     * controller is attached.
     */
    private final AdEvent.AdEventListener adEventListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent adEvent) {
            AdInterface adInterface = playerController != null ? playerController.getAdInterface() : null;
            if (adInterface == null) {
                return;
            }

            // Can be null when no IMA loader exists. STARTED ignores a null ad, but RESUMED and
            // AD_BREAK_FETCH_ERROR pass it through as is.
            Ad ad = getAdFromImaAd(adEvent.getAd());
            switch (adEvent.getType()) {
                case STARTED:
                    if (ad != null) {
                        // Pre-roll (position 0) was already announced when the media source was created.
                        if (ad.position != 0) {
                            adInterface.adWillStart(ad);
                        }
                        adInterface.adStarted(ad);
                    }
                    break;
                case PAUSED:
                    adInterface.adPaused();
                    break;
                case RESUMED:
                    adInterface.adResumed(ad);
                    break;
                case COMPLETED:
                    adInterface.adCompleted();
                    break;
                case SKIPPED:
                    // A skip is reported as skipped and then completed, so listeners that only
                    // track completion still see the ad end.
                    adInterface.adSkipped();
                    adInterface.adCompleted();
                    break;
                case CLICKED:
                    adInterface.adClicked(ImaAdUtils.getClickThroughUrl(adEvent.getAd()));
                    break;
                case AD_BREAK_FETCH_ERROR:
                    AdException adException = new AdException(AdException.Type.AD_BREAK_FETCH_ERROR,
                            "AdBreak fetch error");
                    adInterface.adError(ad, new BranovexPlayerException(1,
                            36, adException.getMessage(),
                            adException));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer exoPlayer) {
        // The player position is within the playing ad only while an ad plays. Otherwise -1 marks
        // no ad position.
        if (exoPlayer.isPlayingAd()) {
            return exoPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Error listener for ad errors during ad playback.
     */
    private final AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // Built as type, " :", code and message, with no separator between code and message.
            String errorMessage =
                    adErrorEvent.getError().getErrorType() + " :" + adErrorEvent.getError().getErrorCode() + adErrorEvent.getError().getMessage();
            AdException adException = new AdException(AdException.Type.AD_PLATFORM_ERROR, errorMessage, adErrorEvent.getError());
            BranovexPlayerException playerException = new BranovexPlayerException(1,
                    36, adException.getMessage(),
                    adException);
            Log.e(TAG, errorMessage);

            // Forward the errors to the AdInterface callback.
            if (playerController != null && playerController.getAdInterface() != null) {
                // Reported with no Ad, because the error event is not mapped to one.
                playerController.getAdInterface().adError(null, playerException);
            }
        }
    };

    /**
     * Answers AdsMediaSource's request for a view group. The real container is always available to
     * the app through getAdContainer.
     */
    private final class AdViewProviderImpl implements AdViewProvider {
        /**
         * The actual view group in the activity for showing the UI should we so choose
         */
        final @NonNull ViewGroup viewGroup;

        // Placeholder view group handed out when the default ad UI is not used
        private ViewGroup dummyGroup;

        /**
         * Default constructor.
         *
         * @param viewGroup The {@link ViewGroup} for ad UI.
         */
        AdViewProviderImpl(@NonNull ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
        }

        /**
         * Accessor for the real ad view group.
         *
         * @return The {@link ViewGroup} for ad UI.
         */
        private ViewGroup getRealAdViewGroup() {
            return viewGroup;
        }

        @NonNull
        @Override
        public ViewGroup getAdViewGroup() {
            // If an AdRequest is present (i.e. the app has given some advert configuration) and
            // we're not disabling the IMA UI, then return the real viewgroup.
            if (adRequest == null || adRequest.disableDefaultAdUi) {
                // No AdRequest or the default ad UI is disabled; return the dummy view group.
                if (dummyGroup == null) {
                    // Created lazily once with the real group's context and then reused, so IMA
                    // always gets the same placeholder. It is never attached to a layout here.
                    dummyGroup = new FrameLayout(viewGroup.getContext());
                }
                return dummyGroup;
            }

            // An AdRequest is present and the default ad UI is enabled.
            return viewGroup;
        }
    }

    /**
     * Both actions act on whatever IMA loader is current and do nothing when none has been built
     * yet.
     */
    private final class AdApiImpl implements AdApi {

        @Override
        public void skipAd() {
            com.branovex.media3.exoplayer.ima.ImaAdsLoader adsLoader = adsLoaderImpl.imaAdsLoader;
            if (adsLoader != null) {
                adsLoader.skipAd();
            }
        }

        @Override
        public void clickthrough() {
            com.branovex.media3.exoplayer.ima.ImaAdsLoader adsLoader = adsLoaderImpl.imaAdsLoader;
            if (adsLoader != null) {
                adsLoader.clicked();
            }
        }
    }

    /**
     * Stands between AdsMediaSource and the replaceable IMA loader. It is the stable AdsLoader the
     * media source holds, while the inner loader can be swapped by createAdsLoader.
     */
    private final class AdsLoaderImpl implements com.branovex.media3.exoplayer.source.ads.AdsLoader {

        @Nullable
        private final ImaSdkSettings imaSdkSettings;

        @Nullable
        private com.branovex.media3.exoplayer.ima.ImaAdsLoader imaAdsLoader;

        @Nullable
        private PlayerController playerController;

        /**
         * Kept so that a loader built later gets the same content types. createAdsLoader reapplies
         * these and the player after each build.
         */
        @Nullable
        private int[] contentTypes;

        @Nullable
        private Player player;

        /**
         * These three are set by start and cleared by stop. requestAds can restart the source only
         * while all three are set.
         */
        @Nullable
        private AdsLoader.EventListener eventListener;

        @Nullable
        private AdsMediaSource adsMediaSource;

        @Nullable
        private AdViewProvider adViewProvider;

        boolean loadingAd = false;

        private AdsLoaderImpl(@Nullable ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
        }

        private void setPlayerController(@Nullable PlayerController playerController) {
            this.playerController = playerController;
        }

        private void createAdsLoader(@NonNull ImaAdRequest adRequest) {
            // Before the old loader is released, it is unhooked from the running source if start
            // had been called. Otherwise the stop is only logged.
            if (imaAdsLoader != null) {
                if (adsMediaSource != null && eventListener != null) {
                    //First we unhook the previous request.
                    imaAdsLoader.stop(adsMediaSource, eventListener);
                } else {
                    Log.e(TAG,
                            "Stop is ignored, adsMediaSource = " + adsMediaSource + ", eventListener = " + eventListener);
                }
                imaAdsLoader.release();
            }

            // Create an ads loader, one per active ad request.
            com.branovex.media3.exoplayer.ima.ImaAdsLoader.Builder builder =
                    new com.branovex.media3.exoplayer.ima.ImaAdsLoader.Builder(PlayerSDK.getContext());
            if (imaSdkSettings != null) {
                builder.setImaSdkSettings(imaSdkSettings);
            }
            // The manual delay is set only when it differs from the sentinel
            // C.TIME_UNSET. Otherwise the builder keeps its own default.
            if (adRequest.scheduleDelayMs != C.TIME_UNSET) {
                builder.setManualScheduleAdDelayMs(adRequest.scheduleDelayMs);
            }
            builder.setAdEventListener(adEventListener);
            builder.setAdErrorListener(adErrorListener);
            builder.setAdUiDisable(adRequest.disableDefaultAdUi);
            builder.setStallAdTimeoutMs(adRequest.stallAdTimeoutMs);
            // Passed on when equal to the same sentinel or positive. A value of 0 or another
            // negative keeps the builder default, e.g. 0 is not applied.
            if (adRequest.adPreloadTimeoutMs == C.TIME_UNSET || adRequest.adPreloadTimeoutMs > 0) {
                builder.setAdPreloadTimeoutMs(adRequest.adPreloadTimeoutMs);
            }
            // These timeouts and the bitrate cap are applied only when positive. Zero or negative
            // leaves the builder defaults in place.
            if (adRequest.vastLoadTimeoutMs > 0) {
                builder.setVastLoadTimeoutMs(adRequest.vastLoadTimeoutMs);
            }
            if (adRequest.mediaLoadTimeoutMs > 0) {
                builder.setMediaLoadTimeoutMs(adRequest.mediaLoadTimeoutMs);
            }
            if(adRequest.maxMediaBitrate > 0) {
                builder.setMaxMediaBitrate(adRequest.maxMediaBitrate);
            }
            builder.setPlayAdBeforeStartPosition(adRequest.playAdBeforeStartPosition);
            if (playAdsAfterTimeSecOverride != null) {
                Log.d(TAG, "ImaAdsLoader: applying playAdsAfterTimeSec override="
                        + playAdsAfterTimeSecOverride + "s");
                builder.setPlayAdsAfterTimeSec(playAdsAfterTimeSecOverride);
            }

            // A fresh loader has none of the earlier state, so cached content types and the player
            // are pushed into it at once.
            imaAdsLoader = builder.build();
            if (contentTypes != null) {
                imaAdsLoader.setSupportedContentTypes(contentTypes);
            }
            imaAdsLoader.setPlayer(player);
        }

        private void requestAds(@NonNull String adTagUrl) {
            // First publishes the dummy playback state, as long as no ad is loading and a listener
            // exists.
            maybeNotifyDummyAdState();
            // Trigger ads manually if already created.
            if (adsMediaSource != null && eventListener != null &&
                    adViewProvider != null) {
                Uri uri = Uri.parse(adTagUrl);
                // Restarts the current source on the new loader with the tag URI, which also
                // serves as the adsId.
                adsLoaderImpl.start(adsMediaSource, new DataSpec(uri), uri, adViewProvider, eventListener);
            }
        }

        @NonNull
        private Ad getBasicAd(int position) {
            Ad ad = new Ad();
            ad.position = position;
            ad.streamType = 1;
            ad.playerType = 1;
            ad.durationMs = 0;
            if (adRequest != null && adRequest.tagUrl != null) {
                ad.adTagUri = Uri.parse(adRequest.tagUrl);
            }
            return ad;
        }

        @Nullable
        private Ad getCurrentAd() {
            if (imaAdsLoader == null) {
                return null;
            }
            Uri adTag = adRequest != null && adRequest.tagUrl != null ? Uri.parse(adRequest.tagUrl) : null;
            // Maps the IMA loader's current ad along with the asset URI it is loading.
            return ImaAdUtils.fromIma(imaAdsLoader.getCurrentAd(), adTag,
                    imaAdsLoader.getLoadingAdAssetUri(), 1,
                    C.TIME_UNSET);
        }

        @Nullable
        private Ad getAdFromImaAd(com.google.ads.interactivemedia.v3.api.Ad imaAd) {
            if (imaAdsLoader == null) {
                return null;
            }
            Uri adTag = adRequest != null && adRequest.tagUrl != null ? Uri.parse(adRequest.tagUrl) : null;
            return ImaAdUtils.fromIma(imaAd, adTag, imaAdsLoader.getLoadingAdAssetUri(),
                    1, C.TIME_UNSET);
        }

        @Override
        public void setSupportedContentTypes(@NonNull int... contentTypes) {
            // Cached even when no loader exists, so a later build can apply it.
            this.contentTypes = contentTypes;
            if (imaAdsLoader != null) {
                imaAdsLoader.setSupportedContentTypes(contentTypes);
            }
        }

        @Override
        public synchronized void start(@NonNull AdsMediaSource adsMediaSource, @NonNull DataSpec adTagDataSpec,
                                       @NonNull Object adsId, @NonNull AdViewProvider adViewProvider, @NonNull EventListener eventListener) {
            // The source, view provider and listener are stored before the player check, so a
            // later requestAds can still start ads on this source.
            this.eventListener = eventListener;
            this.adsMediaSource = adsMediaSource;
            this.adViewProvider = adViewProvider;
            if (player == null) {
                Log.i(TAG, "Starting ImaAdsLoader without Player. Dropping request.");
                return;
            }
            // When a restored source carries no tag, the existing loader is released and dropped.
            // The dummy branch below then runs instead.
            if (imaAdsLoader != null && Uri.EMPTY.equals(adTagDataSpec.uri)) {
                Log.w(TAG, "No ad tag for the restored source. Releasing the IMA loader.");
                imaAdsLoader.release();
                imaAdsLoader = null;
            }
            if (imaAdsLoader != null) {
                imaAdsLoader.start(adsMediaSource, adTagDataSpec, adsId, adViewProvider, eventListener);
            } else {
                // With no IMA loader, the dummy state is published so the media source does not
                // wait for ad data that will never come.
                maybeNotifyDummyAdState();
            }
        }

        private void maybeNotifyDummyAdState() {
            if (!loadingAd && eventListener != null) {
                eventListener.onAdPlaybackState(AdsMediaSource.DUMMY_STATE);
            }
        }

        @Override
        public void stop(@NonNull AdsMediaSource adsMediaSource, @NonNull EventListener eventListener) {
            // References are cleared first so that a later requestAds does not restart a source
            // that was stopped.
            this.eventListener = null;
            this.adsMediaSource = null;
            this.adViewProvider = null;
            if (imaAdsLoader != null) {
                imaAdsLoader.stop(adsMediaSource, eventListener);
            }
        }

        @Override
        public synchronized void setPlayer(@Nullable Player player) {
            this.player = player;
            if (imaAdsLoader != null) {
                imaAdsLoader.setPlayer(player);
            }
        }

        @Override
        public void release() {
            // The loader reference is kept after release, so the AdApi and getters still see it.
            if (imaAdsLoader != null) {
                imaAdsLoader.release();
            }
        }

        @Override
        public void handlePrepareComplete(@NonNull AdsMediaSource adsMediaSource, int adGroupIndex,
                                          int adIndexInAdGroup) {
            if (imaAdsLoader != null) {
                imaAdsLoader.handlePrepareComplete(adsMediaSource, adGroupIndex, adIndexInAdGroup);
            }
        }

        @Override
        public void handlePrepareError(@NonNull AdsMediaSource adsMediaSource, int adGroupIndex,
                                       int adIndexInAdGroup, @NonNull IOException exception) {
            // The IMA loader handles the failed ad first. The error is then reported to the
            // controller with the current ad.
            if (imaAdsLoader != null) {
                imaAdsLoader.handlePrepareError(adsMediaSource, adGroupIndex, adIndexInAdGroup, exception);
            }
            if (playerController != null) {
                AdException adException = new AdException(AdException.Type.AD_PREPARE_ERROR, "AdBreak prepare error", exception);
                BranovexPlayerException playerException = new BranovexPlayerException(1,
                        36, adException.getMessage(),
                        adException);
                playerController.getAdInterface().adError(getCurrentAd(), playerException);
            }
        }
    }
}
