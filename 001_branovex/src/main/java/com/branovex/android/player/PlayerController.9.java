/*
 * Coordinates a media player session: it builds the media source for a configuration, moves the
 * controller through a checked state machine and reports playback and ad progress to listeners and
 * analytics. preparePlayer picks the first plugin that supports the content, may start analytics,
 * and hands loading to AsyncPlayerLoader. The plugin's source is then wrapped with sideloaded
 * subtitles and optional clipping. Each state change goes through maybeChangePlayerState, which
 * runs a pre-change hook (view registration, seek-end analytics, period reset, position reporting)
 * before storing the state, then notifies listeners. Position updates are polled on playerHandler
 * while content or an ad is playing, and repeated values are skipped.
 */
package com.branovex.android.player;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.Adverts;
import com.branovex.android.adverts.ClientAdProvider;
import com.branovex.android.adverts.ServerAdProvider;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.media3.exoplayer.source.ClippingMediaSource;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.MergingMediaSource;
import com.branovex.media3.exoplayer.source.SingleSampleMediaSource;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("WeakerAccess")
public class PlayerController {
    private static final String TAG = "PlayerController";

    /**
     * Receives every state, position, period, ad and error event this controller fires.
     */
    @NonNull protected final PlayerListeners playerListeners;

    @NonNull private final BandwidthMeterWrapper bandwidthMeterWrapper;

    public enum State {
        Idle,
        Preparing,
        Buffering,
        Pausing,
        Playing,
        Finished
    }

    /**
     * Always starts as Idle, and only maybeChangePlayerState changes it, so the transition rules
     * hold from the first change onward.
     */
    @NonNull private State playerState = State.Idle;

    @NonNull private PlayerModel playerModel;
    /**
     * May hold null; the position-reporting code then uses position 0 for content and -1 for ads.
     */
    @NonNull private final AtomicReference<ExoPlayer> player;
    @NonNull private final Handler playerHandler;
    @NonNull private final Looper playerLooper;
    @NonNull private final Semaphore openReleaseLock;
    /**
     * Created anew by each preparePlayer run that finds a plugin.
     */
    @Nullable AsyncPlayerLoader loader;

    /**
     * A null value means there is nothing to prepare: preparePlayer then only releases
     * openReleaseLock and returns.
     */
    @NonNull protected AtomicReference<PlayerConfig> originalPlayerConfig;

    @NonNull private AtomicReference<AdLoader> adLoader;
    @NonNull private AtomicReference<AnalyticsSession> analyticsSession;

    private boolean recoveringHdmi;
    @Nullable private String lastHdcpLevel;
    private boolean seeking;
    private boolean analyticsSeekRequested;

    /**
     * Zero makes preparePlayer try to start the analytics session before loading.
     */
    private int analyticsSessionType = 0;

    /**
     * Reset to INDEX_UNSET when playback reaches Finished and timeline listeners are registered.
     */
    private int currentPeriodIndex = C.INDEX_UNSET;

    /**
     * Carries per-preparation flags into AsyncPlayerLoader through preparePlayer.
     */
    protected static final class ExtraParameters {
        /**
         * Flag indicating that the HDMI state changed.
         */
        protected final boolean hdmiStateChanged;

        protected ExtraParameters(boolean hdmiStateChanged) {
            this.hdmiStateChanged = hdmiStateChanged;
        }
    }

    /**
     * Logs the previous and new level, writing "Undefined" for null, then keeps the new value for
     * the next comparison.
     */
    private void updateHdcpLevel(@Nullable String hdcpLevel) {
        Log.d(TAG, "HDCP updated from " + ((lastHdcpLevel != null) ? lastHdcpLevel : "Undefined") + " to " + ((hdcpLevel!=null)?hdcpLevel:"Undefined"));
        lastHdcpLevel = hdcpLevel;
    }

    /**
     * Adds subtitle-type entries from the configuration first, then those stored in the
     * DownloadInfo loaded for the content URL; all other track types are ignored, and a null
     * downloaded list adds nothing.
     */
    private void loadSideloadedSubtitles(@NonNull PlayerConfig playerConfig) {
        for (SideloadedTrack t : playerConfig.sideloadedTracks) {
            if (t.trackType == SideloadedTrack.Type.SUBTITLE) {
                addSubtitleTrack(t.url, t.mimeType, t.language, t.label);
            }
        }

        // Inject downloaded sideloaded subtitle tracks
        DownloadInfo downloadInfo = DownloadInfo.load(playerConfig.contentUrl);
        List<Track> downloadedSideloadedTracks = downloadInfo.getSideloadedTracks();
        if (downloadedSideloadedTracks != null) {
            for (Track t : downloadedSideloadedTracks) {
                if (t instanceof SubtitleTrack) {
                    addSubtitleTrack((SubtitleTrack)t);
                }
            }
        }
    }

    @NonNull
    private List<MediaSource> getSideloadedSubtitleMediaSources(@NonNull List<SubtitleTrack> tracks) {
        List<MediaSource> sources = new ArrayList<>();
        for (SubtitleTrack track : tracks) {
            SingleSampleMediaSource.Factory f = new SingleSampleMediaSource.Factory(getModifierDataSourceFactory(1));

            MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.getUrl()))
                    .setId(track.getId()).setMimeType(track.getMimeType())
                    .setLanguage(track.getLanguage())
                    .setMetadata(new Metadata(new Metadata.Entry[]{new TextTrackMetadata(track.getUrl(), track.getName())}))
                    .build();

            MediaSource ss = f.createMediaSource(subtitleConfiguration, C.TIME_UNSET);
            sources.add(ss);
        }
        return sources;
    }

    /**
     * Swaps the bundle's subtitle entries for the current ones and keeps all other sideloaded
     * types. Example: a bundle with [audio A, subtitle S1] and a current list [S2] ends as [audio
     * A, S2]. An empty current list leaves the bundle untouched, including its old subtitle
     * entries.
     */
    private void saveSideloadedSubtitleTracks(@NonNull Bundle bundle, @NonNull List<SubtitleTrack> sideloadedSubtitles) {
        if (sideloadedSubtitles.size() > 0) {
            ArrayList<SideloadedTrack> tracks = bundle.getParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            if (tracks == null) {
                tracks = new ArrayList<>();
            } else {
                for (Iterator<SideloadedTrack> iterator = tracks.iterator(); iterator.hasNext();) {
                    SideloadedTrack t = iterator.next();
                    if (t.trackType == SideloadedTrack.Type.SUBTITLE) {
                        iterator.remove();
                    }
                }
            }
            for (SubtitleTrack s : sideloadedSubtitles) {
                tracks.add(new SideloadedTrack.SubtitleBuilder()
                        .url(s.getUrl())
                        .mimeType(s.getMimeType())
                        .language(s.getLanguage())
                        .label(s.getName())
                        .get());
            }
            bundle.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", tracks);
        }
    }

    /**
     * Creates the content media source for the given configuration, resolved with the current
     * live configuration.
     *
     * @param playerConfig a player configuration to create a ExoPlayer backend media source.
     * @param attachInitialPositionProvider a flag passed to the plugin when creating the media source.
     * @param playerPlugin a plugin to be used when creating a media source.
     * @return a {@link MediaSource} to be used by ExoPlayer backend based on {@code playerConfig}.
     */
    @NonNull
    public MediaSource createContentMediaSource(@NonNull PlayerConfig playerConfig,
                                                boolean attachInitialPositionProvider, @NonNull PlayerPlugin playerPlugin) {
        // The live configuration is resolved before building, so the plugin sees the controller's
        // current live settings and not those stored in the passed configuration.
        PlayerConfig c = resolvePlayerConfig(playerConfig).get();
        return createContentMediaSourceInternal(c, attachInitialPositionProvider, playerPlugin);
    }

    /**
     * Copies the configuration and overrides only its live configuration; subclasses can override
     * this to change what gets resolved.
     */
    @NonNull
    protected PlayerConfig.Builder resolvePlayerConfig(@NonNull PlayerConfig playerConfig) {
        return new PlayerConfig.Builder(playerConfig)
                .liveConfiguration(getLiveConfiguration());
    }

    @NonNull
    protected MediaSource createContentMediaSourceInternal(@NonNull PlayerConfig config,
                                                           boolean attachInitialPositionProvider, @NonNull PlayerPlugin playerPlugin) {
        MediaSource contentSource = playerPlugin.createMediaSource(config, attachInitialPositionProvider, this);

        AdLoader adLoader = this.adLoader.get();
        if (adLoader != null) {
            // Called with the unwrapped source, so the ad loader never sees the subtitle or
            // clipping wrappers.
            adLoader.onContentMediaSource(config, contentSource);
        }

        List<MediaSource> sources = getSideloadedSubtitleMediaSources(playerModel.getSideloadedSubtitleTracks());
        if (!sources.isEmpty()) {
            // With two sideloaded subtitles this yields a MergingMediaSource of three sources:
            // content, subtitle 1, subtitle 2.
            sources.add(0, contentSource);
            contentSource = new MergingMediaSource(sources.toArray(new MediaSource[sources.size()]));
        }

        // Clipping applies when either bound is set; the missing side falls back to 0 or
        // TIME_END_OF_SOURCE. Example: only an end of 30,000,000 clips from 0 to 30,000,000.
        if (config.clippingStartUs != C.TIME_UNSET
                || config.clippingEndUs != C.TIME_UNSET) {
            long startMs, endMs;
            startMs = (config.clippingStartUs == C.TIME_UNSET) ? 0 : config.clippingStartUs;
            endMs = (config.clippingEndUs == C.TIME_UNSET) ? C.TIME_END_OF_SOURCE : config.clippingEndUs;

            Log.d(TAG, "Applying ClippingMediaSource, from " + startMs + " until " + endMs);
            contentSource = new ClippingMediaSource(contentSource, startMs, endMs);
        }

        return contentSource;
    }

    @Nullable
    private AdLoader createAdLoader(@NonNull PlayerConfig playerConfig) {
        if (playerConfig.adRequest != null
                || playerConfig.adSchedule != null) {
            for (ClientAdProvider adLoaderFactory : Adverts.getClientProviders()) {
                // Receives adRequest even when only adSchedule was set, so a provider may get null
                // here.
                AdLoader adLoader = adLoaderFactory.createAdLoader(playerConfig.adRequest);
                if (adLoader != null) {
                    return adLoader;
                }
            }
        } else {
            for (ServerAdProvider adLoaderFactory : Adverts.getServerProviders()) {
                AdLoader adLoader = adLoaderFactory.createAdLoader(playerConfig);
                if (adLoader != null) {
                    return adLoader;
                }
            }
        }
        return null;
    }

    @Nullable
    protected PlayerPlugin getPlayerPlugin(@NonNull PlayerConfig playerConfig) {
        for (PlayerPlugin plugin : PlayerSDK.getPlayerPlugins()) {
            if (plugin.isFormatSupported(playerConfig.contentType, playerConfig.drmConfiguration)) {
                return plugin;
            }
        }
        return null;
    }

    @SuppressLint("WrongConstant")
    protected void preparePlayer(@Nullable ExtraParameters parameters) {
        PlayerConfig playbackState = originalPlayerConfig.get();
        if (playbackState == null) {
            openReleaseLock.release();
            Log.w(TAG, "No playback state available, unable to prepare player!");
            return;
        }
        Log.d(TAG, "Initializing player backend for: " + (playbackState.contentUrl));
        BufferConfiguration bc = getBufferConfiguration();
        // The buffer and live configurations are read only for logging here.
        Log.d(TAG, bc+"");

        LiveConfiguration lc = getLiveConfiguration();
        Log.d(TAG, lc+"");

        PlayerPlugin playerPlugin = getPlayerPlugin(playbackState);
        if (playerPlugin != null) {
            // Analytics start before the asynchronous load, and only while analyticsSessionType is
            // 0.
            if (analyticsSessionType == 0) {
                maybeStartAnalyticsSessions();
            }

            openReleaseLock.release();
            loader = new AsyncPlayerLoader(playerLooper, playerPlugin, parameters);
            loader.execute();
        } else {
            openReleaseLock.release();
            // A missing plugin ends the attempt with a fatal player exception and no loader is
            // created.
            onFatalPlayerException(new BranovexPlayerException(2,
                    11,
                    "No playback plugin is found", null));
        }
    }

    /**
     * Starting needs both meta-data and a registered session. A session without meta-data is
     * logged and recorded in the crash log, and with no session nothing happens.
     */
    private void maybeStartAnalyticsSessions() {
        AnalyticsMetaData analyticsMetaData = getAnalyticsMetaData();
        AnalyticsSession session = analyticsSession.get();
        if (analyticsMetaData != null && session != null) {
            session.start(this, analyticsMetaData);
        } else {
            if (session != null) {
                String message = "Analytics plugin registered, but not meta-data specified! Unable to initialize Analytics session!";
                Log.w(TAG, message);
                Crashlog.log(TAG, message);
            }
        }
    }

    /**
     * Setting the same state again is a no-op, and an invalid target is logged and dropped. The
     * request hook runs while playerState still holds the old value, and listeners are notified
     * only after the new value is stored.
     */
    private void maybeChangePlayerState(@NonNull State nextState) {
        if (playerState == nextState) {
            return;
        }

        if (isValidPlayerStateTransition(playerState, nextState)) {
            onPlayerStateChangeRequested(playerState, nextState);

            Log.d(TAG, "Playback state changed. Last: " + playerState + " New: " + nextState);

            playerState = nextState;

            // Ignore the seeking flag when not in the buffering state
            seeking &= nextState == State.Buffering;

            onPlayerStateChangeCompleted(nextState);
        } else {
            Log.w(TAG, "Invalid playback state transition. Last: " + playerState + " New: " + nextState);
        }
    }

    /**
     * Only Idle can go to Preparing, and Preparing cannot jump straight to Playing. Example: Idle
     * to Playing is rejected and logged by the caller.
     */
    private boolean isValidPlayerStateTransition(@NonNull State currentState, @NonNull State newState) {
        switch (currentState) {
            case Idle: return newState == State.Preparing;
            case Preparing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Finished;
            case Buffering: return newState == State.Idle
                    || newState == State.Pausing
                    || newState == State.Playing
                    || newState == State.Finished;
            case Pausing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Playing
                    || newState == State.Finished;
            case Playing: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Finished;
            case Finished: return newState == State.Idle
                    || newState == State.Buffering
                    || newState == State.Pausing
                    || newState == State.Playing;
            default: return false;
        }
    }

    /**
     * Runs before the new state is stored, so each check compares the old state with the requested
     * one.
     */
    private void onPlayerStateChangeRequested(@NonNull State currentState, @NonNull State newState) {
        // The first move from Buffering into Playing or Pausing registers the view once. If no
        // configuration is stored the flag stays false and a later transition tries again.
        if (currentState == State.Buffering
                && (newState == State.Playing
                    || newState == State.Pausing)
                && !isViewDataReported) {
            PlayerConfig playerConfig = originalPlayerConfig.get();
            if (playerConfig != null) {
                isViewDataReported = true;
                ViewLoader.register(this, playerConfig, getControllerRegisterViewType());
                Log.d(TAG, "View loader started");
            } else {
                Log.e(TAG, "Cannot start view loader with invalid playback state");
            }
        }

        maybeReportContentPosition(newState);

        AnalyticsSession session = analyticsSession.get();
        // A seek requested for analytics ends once playback settles into Playing or Pausing, and
        // the flag clears so seekEnd is reported once.
        if ((newState == State.Playing || newState == State.Pausing)
                && analyticsSeekRequested
                && session != null) {
            analyticsSeekRequested = false;
            session.seekEnd();
        }

        // Ending playback clears the current period and sends null for both period types, but only
        // when timeline listeners are registered.
        if (newState == State.Finished) {
            if (!playerListeners.getTimelineListeners().isEmpty()) {
                currentPeriodIndex = C.INDEX_UNSET;
                playerListeners.firePeriodChanged((Timeline.Period)null);
                playerListeners.firePeriodChanged((com.branovex.android.player.models.Timeline.Period)null);
            }
        }

        // HDMI recovery stays active through other states and clears on the first Pausing or
        // Playing.
        if (recoveringHdmi) {
            recoveringHdmi = newState != State.Pausing
                    && newState != State.Playing;
        }
    }

    /**
     * Passed to ViewLoader.register; subclasses may override it to register a different view type.
     */
    protected int getControllerRegisterViewType() {
        return 1;
    }

    /**
     * Listeners see Finished before any looping seek runs, and the crash log then records the new
     * state name.
     */
    private void onPlayerStateChangeCompleted(@NonNull State newState) {
        playerListeners.fireStateChanged(newState);

        checkLoopingAfterStateChange(newState);

        Crashlog.set("CL-Playback-State", newState.toString());
    }

    /**
     * Re-reads the current state each time it runs, so polling continues only while the player is
     * Playing.
     */
    @NonNull
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            maybeReportContentPosition(getPlayerState());
        }
    };

    /**
     * Set once per controller when the first view registration succeeds.
     */
    private boolean isViewDataReported = false;

    /**
     * Playing cancels any pending poll, reports now and schedules the next one; Pausing and
     * Finished report once; other states report nothing. Negative content positions are reported
     * as 0.
     */
    private void maybeReportContentPosition(@NonNull State newState) {
        ExoPlayer p = player.get();
        long position = (p != null) ? ensureNonNegative(p.getContentPosition()) : 0;
        switch (newState) {
            case Pausing:
            case Finished: {
                maybeFirePlaybackPositionChanged(position);
                break;
            }
            case Playing: {
                // Keep reporting the position periodically while playing
                playerHandler.removeCallbacks(updateProgressAction);
                maybeFirePlaybackPositionChanged(position);

                playerHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
                break;
            }
            default:
                break;
        }
    }

    private static long ensureNonNegative(long value) {
        return (value < 0) ? 0 : value;
    }

    /**
     * TIME_UNSET means nothing has been reported yet, so the first call always fires.
     */
    private long lastReportedPositionMs = C.TIME_UNSET;

    /**
     * Skips repeated values. Example: polls at 5000, 5000 and 6000 fire 5000 and then 6000.
     */
    private void maybeFirePlaybackPositionChanged(long positionMs) {
        if (lastReportedPositionMs == C.TIME_UNSET
                || lastReportedPositionMs != positionMs) {
            lastReportedPositionMs = positionMs;
            playerListeners.firePlaybackPositionChanged(positionMs);
        }
    }

    public long getBitrateEstimate() {
        return bandwidthMeterWrapper.getBitrateEstimate();
    }

    /**
     * With looping on, reaching Finished seeks back to 0 using the SDK's seek mode.
     */
    private void checkLoopingAfterStateChange(State playerState) {
        if (playerState == State.Finished && isLoopingEnabled()) {
            setPosition(0, false, PlayerSDK.SEEK_MODE);
        }
    }

    @NonNull
    private static State translateExoPlayerState(int exoPlaybackState, boolean playWhenReady) {
        switch (exoPlaybackState) {
            case ExoPlayer.STATE_IDLE:
                return State.Idle;
            case ExoPlayer.STATE_BUFFERING:
                return State.Buffering;
            case ExoPlayer.STATE_READY:
                if (playWhenReady) {
                    return State.Playing;
                } else {
                    return State.Pausing;
                }
            case ExoPlayer.STATE_ENDED:
                return State.Finished;
            default:
                Log.e(TAG, "Unknown ExoPlayer state: " + exoPlaybackState);
                return State.Idle;
        }
    }

    /**
     * Tracks at most one current ad; a null ad means none is playing.
     */
    private final class AdHelper {
        @Nullable private Ad ad;
        /**
         * Minus one means no ad position has been reported for the current ad.
         */
        private long lastPositionMs = -1L;

        /**
         * Makes sure adWillStart fires once per ad, and is reset when that ad completes.
         */
        private boolean adWillStartReported = false;

        /**
         * A result of -1, or a missing player or ad loader, stops the polling. Otherwise a changed
         * position is fired and AdHelper's own updateProgressAction is posted again, since that
         * field hides the controller's one in here.
         */
        private void maybeReportAdsPosition() {
            Ad ad = this.ad;
            if (ad == null) {
                return;
            }

            ExoPlayer p = player.get();
            AdLoader adLoader = PlayerController.this.adLoader.get();
            long position = (p != null && adLoader != null) ? adLoader.getAdPositionMs(ad, p) : -1;
            if (position != -1) {
                if (position != lastPositionMs) {
                    lastPositionMs = position;
                    playerListeners.fireOnAdSetPlaybackPosition(position);
                }
                playerHandler.postDelayed(updateProgressAction, PlayerSDK.PLAYBACK_POSITION_PERIOD_MS);
            }
        }

        private boolean adStarted() {
            return ad != null;
        }

        private void adWillStart(Ad ad) {
            if (!adWillStartReported) {
                adWillStartReported = true;
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adWillStart(ad);
                }
                playerListeners.fireOnAdWillStart(ad);
            }
        }

        /**
         * Ignored while another ad is current. A null argument resets lastPositionMs and fires
         * nothing.
         */
        private void adStarted(@Nullable Ad ad) {
            if (!adStarted()) {
                this.ad = ad;
                lastPositionMs = -1L;

                if (ad != null) {
                    AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                    if (analyticsSession != null) {
                        analyticsSession.adStart(ad);
                    }

                    playerListeners.fireOnAdStarted(ad);

                    maybeReportAdsPosition();
                }
            }
        }

        /**
         * Stops ad polling and sends the final ad position before clearing the ad. Content
         * position reporting then resumes unless the ad's position is 2.
         */
        private void adCompleted() {
            if (adStarted()) {
                playerHandler.removeCallbacks(updateProgressAction);
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adStop();
                }

                boolean isPostroll = false;
                if (ad != null) {
                    isPostroll = ad.position == 2;
                    maybeReportAdsPosition();
                    ad = null;
                    adWillStartReported = false;
                }
                lastPositionMs = -1;

                playerListeners.fireOnAdCompleted();

                if (!isPostroll) {
                    // Resume reporting the content position after the ad
                    maybeReportContentPosition(getPlayerState());
                }
            }
        }

        /**
         * Fires even when no ad was started. The error goes both to ad listeners and to the
         * general error listeners.
         */
        private void adError(@Nullable Ad ad, @NonNull BranovexPlayerException error) {
            AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
            if (analyticsSession != null) {
                analyticsSession.adError(ad, error);
            }
            playerListeners.fireOnAdError(ad, error);
            playerListeners.fireError(error);
        }

        /**
         * Ignored when no ad is current.
         */
        private void adSkipped() {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adSkipped();
                }
                playerListeners.fireOnAdSkipped();
            }
        }

        /**
         * Ignored when no ad is current.
         */
        public void adPaused() {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adPause();
                }
                playerListeners.fireOnAdPaused();
            }
        }

        /**
         * Always replaces the current ad with the resumed one. A different ad is only logged, not
         * refused.
         */
        public void adResumed(@NonNull Ad ad) {
            if (this.ad != null && this.ad != ad) {
                Log.w(TAG, "Resumed a different ad: " + ad);
            }
            AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
            if (analyticsSession != null) {
                analyticsSession.adResume(ad);
            }

            // Update the current ad to the resumed one
            this.ad = ad;

            playerListeners.fireOnAdResumed(ad);
        }

        /**
         * Ignored when no ad is current; a null click-through URL is passed on unchanged.
         */
        public void adClicked(@Nullable String clickthroughUrl) {
            if (adStarted()) {
                AnalyticsSession analyticsSession = PlayerController.this.analyticsSession.get();
                if (analyticsSession != null) {
                    analyticsSession.adClick(clickthroughUrl);
                }
                playerListeners.fireOnAdClicked(clickthroughUrl);
            }
        }

        @NonNull
        private final Runnable updateProgressAction = new Runnable() {
            @Override
            public void run() {
                maybeReportAdsPosition();
            }
        };
    }
}
