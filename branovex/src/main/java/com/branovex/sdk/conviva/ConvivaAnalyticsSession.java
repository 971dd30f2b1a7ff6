/*
 * Bridges player controller events into Conviva video and ad analytics. startInternal builds one
 * ConvivaVideoAnalytics per session, sends player and content info, and registers player-state,
 * format, streaming, playlist and view-lifecycle listeners that turn controller events into
 * Conviva playback metrics. ICallbackImpl answers the Conviva SDK's polling with buffer length,
 * play head, frame rate and average bitrate. An ad break opens a separate ConvivaAdAnalytics bound
 * to the video analytics, which is released when the break ends. Shared fields remember the last
 * reported values so repeats are dropped. destroy releases everything and nulls videoAnalytics, so
 * most entry points do nothing until the next startInternal.
 */
package com.branovex.sdk.conviva;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.AdException;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.utils.TimeUtils;
import com.conviva.api.ConvivaConstants;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConvivaAnalyticsSession extends AnalyticsSession implements SingleControllerPlaylist.PlaylistListener {

    /**
     * Key read from the "EXTRA_CONVIVA_TOKEN" bundle to fill Conviva.playerName; createContentInfo
     * keeps it out of the forwarded extras.
     */
    public static final String META_KEY_APPLICATION_NAME = "applicationName";
    /**
     * Key read from the token bundle for Conviva.defaultResource, and from the ad-tags bundle in
     * createAdInfo; it is not forwarded from the token bundle as a raw tag.
     */
    public static final String META_KEY_DEFAULT_RESOURCE = "defaultResource";
    /**
     * The encoded frame rate of the content. If this value is found in the AnalyticsMetaData
     * it will be reported.
     */
    public static final String META_KEY_ENCODED_FRAMERATE = "encodedFrameRate";
    private static final String TAG = "ConvivaSession";
    /**
     * Sentinel for ICallbackImpl's last play head, so the first poll always differs. It is also
     * the live start time of non-live content, where it fails the > 0 check and is not added to
     * the position.
     */
    private static final long TIME_UNKNOWN_MS = -1;
    /**
     * Rendered frame rate used when no video quality is known; such a value is never reported.
     */
    private static final int FRAME_RATE_UNKNOWN = -1;
    @NonNull
    private final PlayerControllerListener playerListener = new PlayerControllerListener();
    @NonNull
    private final FormatListener formatListener = new FormatListener();
    @NonNull
    private final StreamingListener streamingListener = new StreamingListener();
    @NonNull
    private ConvivaPlugin.BitrateReporting bitrateReporting = ConvivaPlugin.BitrateReporting.VIDEO_AUDIO;
    /**
     * Last combined bitrate sent, used only when onlyIfChanged is set. onItemChange resets it to 0
     * so the first bitrate of a new item is always sent.
     */
    private int lastReportedBitrateBps;
    /**
     * Controller currently bound; null when detached. Listener callbacks and metadata lookups read
     * it, so each of them checks for null first.
     */
    @Nullable
    private PlayerController playerController;
    /**
     * Position of the open ad break; non-null means a break is open. adStopInternal ends a break
     * only while this is set.
     */
    @Nullable
    private ConvivaConstants.AdPosition adPosition;
    @Nullable
    private ConvivaVideoAnalytics videoAnalytics;
    @Nullable
    private ConvivaAdAnalytics adAnalytics;
    /**
     * Mutable map last passed to setContentInfo. Listeners patch single entries (duration, encoded
     * frame rate, stream URL) in place and resend the whole map.
     */
    @Nullable
    private Map<String, Object> contentInfo;
    /**
     * Playlist item last reported as started; onItemChange compares it by reference to skip
     * repeats.
     */
    @Nullable
    private PlayerConfig currentConfig;
    /**
     * Set when a post-roll break ends. While true, Buffering, Pausing and Playing are no longer
     * sent as content states. Only destroy clears it.
     */
    private boolean postrollCompleted;
    /**
     * Pairs a seek end with a seek start. Finished calls seekEnd on every pass, and without a
     * recorded start that call sends nothing.
     */
    private boolean seekStarted;
    @Nullable
    private ConvivaLifecycleListener lifecycleListener;
    /**
     * True between the view's onPostStart and onBeforeRelease. While false, ad stop reports only
     * STOPPED and keeps the break open, and player states are not mapped to ad states.
     */
    private boolean allowReportAdEnd;
    /**
     * Last content state sent. It is set to UNKNOWN when a session is created so the first real
     * state always goes out.
     */
    private ConvivaSdkConstants.PlayerState lastVideoState;
    /**
     * Last ad state sent; createAdAnalytics resets it to UNKNOWN for every new break.
     */
    private ConvivaSdkConstants.PlayerState lastAdState;
    /**
     * Replaced on start and nulled by nobody here. ICallbackImpl.update copies it into a local
     * once, so its null check and later uses see the same instance.
     */
    @Nullable
    private volatile AverageBitrateCalculator calculator;
    /**
     * Ad being played. checkForAdError and onLoadError use it to attribute errors;
     * destroyAdAnalytics clears it.
     */
    private Ad currentAd;
    /**
     * Set once the current ad reports PLAYING. checkForAdError treats a client-side ad that never
     * got here while content plays as failed.
     */
    private boolean currentAdReachedPlayState;

    /**
     * Package-private, so sessions are created only from within this package.
     */
    ConvivaAnalyticsSession() {
    }

    @Nullable
    public ConvivaVideoAnalytics getVideoAnalytics() {
        return videoAnalytics;
    }

    @Nullable
    public ConvivaAdAnalytics getAdAnalytics() {
        return adAnalytics;
    }

    /**
     * May be called repeatedly. The first call (videoAnalytics null) creates the analytics and
     * sets player info, initial state and callback once; later calls reuse them, refresh content
     * info and rebind to the given controller. If the SDK returns no analytics, nothing is
     * attached.
     */
    public void startInternal(@NonNull final PlayerController playerController, @NonNull final AnalyticsMetaData metaData) {
        // Captured before the build below, because the build changes the null check this depends
        // on.
        boolean isNewSession = videoAnalytics == null;

        if (videoAnalytics == null) {
            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(playerController.getContext());
        }

        if (videoAnalytics == null) {
            return;
        }

        if (isNewSession) {
            // We only need to do once
            final Map<String, Object> playerInfo = createPlayerInfo();
            videoAnalytics.setPlayerInfo(playerInfo);
            lastVideoState = ConvivaSdkConstants.PlayerState.UNKNOWN;
        }


        contentInfo = createContentInfo(playerController, metaData);
        videoAnalytics.setContentInfo(contentInfo);

        // Unregisters every listener from the previously bound controller, even when it is the
        // same one, so listeners are never added twice.
        resetPlayerController();

        if (this.playerController != playerController || calculator == null) {
            // New player controller
            calculator = new AverageBitrateCalculator(playerController);
        }

        // Must come before the bitrate report below so combine uses the mode from this metadata.
        updateBitrateReporting(metaData);

        // Has to be set before onItemChange, which reads analytics metadata through this field and
        // returns early when it yields null.
        this.playerController = playerController;

        // For a new session the current item is treated as newly started, which sends fresh
        // content info and reportPlaybackRequested.
        if (isNewSession) {
            final PlayerConfig config = getPlayerConfig(playerController);
            if (config != null) {
                onItemChange(config);
            }
        }

        final AudioTrack audio = playerController.getAudioTrack();
        final VideoTrackQuality video = playerController.getVideoQuality();

        // The first bitrate is sent even if equal to the last one. A missing track counts as 0,
        // and a combined value of 0 or less is not sent.
        maybeReportContentBitrate(audio != null ? audio.getBitrate() : 0, video != null ? video.getBitrate() : 0, false);

        playerController.addPlayerListener(playerListener);
        playerController.addFormatChangeListener(formatListener);
        playerController.addStreamingEventListener(streamingListener);

        // Playlist controllers also deliver onItemChange and onPlaylistEnded to this session.
        if (playerController instanceof SingleControllerPlaylist) {
            ((SingleControllerPlaylist) playerController).addPlaylistListener(this);
        }

        IPlayerView playerView = playerController.getPlayerView();
        // Any previous lifecycle listener is removed from this view before a fresh one is added,
        // leaving one registration per view.
        if (playerView != null) {
            if (lifecycleListener != null) {
                playerView.getLifecycleDelegate().removeLifecycleListener(lifecycleListener);
            }
            lifecycleListener = new ConvivaLifecycleListener();
            playerView.getLifecycleDelegate().addLifecycleListener(lifecycleListener);
        }

        // Set once per session; the callback keeps the analytics instance it was built with and
        // its own last-sent values.
        if (isNewSession) {
            final ICallbackImpl callback = new ICallbackImpl(videoAnalytics);
            videoAnalytics.setCallback(callback);
        }

    }

    /**
     * Only reports STOPPED. Listeners and analytics stay in place, so a later start or state
     * change continues the same session.
     */
    public void stopInternal() {
        if (videoAnalytics == null) {
            return;
        }

        if (playerController != null) {
            // Send stopped state to make sure we are not reporting any important event
            this.reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
        }
    }

    public void releaseInternal() {
        destroy();
    }

    /**
     * Ends an open ad first, then the content playback, then releases the SDK object. Nulling
     * videoAnalytics makes the other entry points no-ops until startInternal builds a new session.
     * Post-roll and seek flags are cleared so they do not leak into it.
     */
    private void destroy() {
        if (videoAnalytics == null) {
            return;
        }

        destroyAdAnalytics();

        videoAnalytics.reportPlaybackEnded();
        videoAnalytics.release();
        videoAnalytics = null;
        contentInfo = null;
        currentConfig = null;
        postrollCompleted = false;
        seekStarted = false;
        resetPlayerController();
    }

    /**
     * Reports STOPPED only when both controller and analytics exist, then unbinds. The analytics
     * object survives, so a later start reuses the session.
     */
    public void detachFromControllerInternal() {
        if (playerController != null && videoAnalytics != null) {
            // Send stopped state to make sure we are not reporting any important event
            this.reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
        }
        resetPlayerController();
    }

    /**
     * The seek target goes to Conviva in seconds narrowed to int, while the calculator receives
     * the original microseconds.
     */
    public void seekStartInternal(long timeUs) {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send seek start!");
            return;
        }
        seekStarted = true;
        videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", (int) TimeUtils.us2s(timeUs));
        if (calculator != null) {
            calculator.seekStart(timeUs);
        }
    }

    /**
     * Acts only after a recorded seek start, so duplicate or unmatched ends send nothing.
     */
    public void seekEndInternal() {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send seek end!");
            return;
        }
        if (seekStarted) {
            seekStarted = false;
            videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");

            if (calculator != null) {
                calculator.seekEnd();
            }
        }
    }


    /**
     * Builds the text as "code message" when both are present, or just the code when the message
     * is null. For example code "X" and message "y" gives "X y". Non-fatal errors are only logged.
     */
    public void sendErrorInternal(final String code, String message,
                                  final int severity) {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send error!");
            return;
        }
        if (code != null && message != null) {
            message = code + " " + message;
        }
        if (message == null && code != null) {
            message = code;
        }
        // Only fatal errors are reported
        if (severity == 2) {
            videoAnalytics.reportPlaybackFailed(message);
        } else {
            Log.w(TAG, "Not sending non-fatal error: " + message);
        }
    }

    /**
     * When ad analytics already exist, the break is open and only PLAYING is reported. Otherwise
     * this opens the break: it maps playerType 0 to CONTENT and any other value to SEPARATE,
     * records the position, starts the break, creates the ad analytics and reports the ad as
     * started.
     */
    public void adWillStartInternal(final Ad ad) {
        if (videoAnalytics == null) {
            return;
        }

        if (adAnalytics != null) {
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
            return;
        }

        final ConvivaSdkConstants.AdType adType = getConvivaAdType(ad);
        final ConvivaSdkConstants.AdPlayer adPlayer = ad.playerType == 0 ? ConvivaSdkConstants.AdPlayer.CONTENT : ConvivaSdkConstants.AdPlayer.SEPARATE;
        adPosition = getConvivaAdPosition(ad);

        videoAnalytics.reportAdBreakStarted(adPlayer, adType);

        // createAdAnalytics dereferences playerController, so this path needs a bound controller.
        createAdAnalytics();
        currentAd = ad;
        currentAdReachedPlayState = false;
        adAnalytics.setAdInfo(createAdInfo(ad));
        adAnalytics.reportAdStarted();

        // A player that is already buffering gets its state reported right away rather than at the
        // next state change.
        if (playerController != null && playerController.getPlayerState() == PlayerController.State.Buffering) {
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
        }

        if (calculator != null) {
            // This will prevent ad bitrate to be accounted on Ad position
            calculator.adStart();
        }
    }

    /**
     * Works only while a break is open. It refreshes the current ad and its info. When video
     * bitrate is included, it sends the ad's bitrate as both current and average, for example
     * 2_048_000 bps as 2000 kbps, then reports PLAYING.
     */
    public void adStartInternal(Ad ad) {
        if (adAnalytics != null) {
            currentAd = ad;
            adAnalytics.setAdInfo(createAdInfo(ad));
            if (bitrateReporting.includeVideo) {
                adAnalytics.reportAdMetric("Conviva.playback_bitrate", bpsToKbps(ad.bitrate));
                adAnalytics.reportAdMetric("Conviva.playback_avg_bitrate", bpsToKbps(ad.bitrate));
            }
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
        }
    }

    /**
     * Resume re-sends ad info, bitrate and PLAYING exactly as a start does.
     */
    protected void adResumeInternal(Ad ad) {
        adStartInternal(ad);
    }

    /**
     * Has three outcomes. With reporting blocked and an ad open, only STOPPED is sent. With an
     * open break, the break is ended, ad analytics are released, content PLAYING is re-sent if the
     * controller is playing, the post-roll flag is updated and the calculator resumes. With
     * neither, nothing happens.
     */
    public void adStopInternal() {
        if (videoAnalytics == null) {
            return;
        }
        if (!allowReportAdEnd && adAnalytics != null) {
            // If we are updating the surface, just report stopped and continue.
            // When the surface disappears, it will come back
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
        } else if (adPosition != null) {
            videoAnalytics.reportAdBreakEnded();
            if (adAnalytics != null) {
                destroyAdAnalytics();
                if (playerController != null && playerController.getPlayerState() == PlayerController.State.Playing) {
                    // Goes through reportVideoPlaybackState, so nothing is sent if PLAYING was
                    // already the last content state.
                    reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
                }
            }
            // Assigned on every break end, so it becomes true only after a post-roll break.
            postrollCompleted = adPosition == ConvivaConstants.AdPosition.POSTROLL;
            adPosition = null;
            if (calculator != null) {
                calculator.adEnd();
            }
        }
    }

    /**
     * Ignored when no ad analytics exist. A fatal severity reports the ad as failed and stops the
     * ad through adStop; any other severity is sent as an ad error with that severity.
     */
    public void adErrorInternal(final Ad ad, final BranovexPlayerException exception) {
        if (adAnalytics != null) {
            final ConvivaSdkConstants.ErrorSeverity severity = getConvivaErrorSeverity(exception);
            if (severity == ConvivaSdkConstants.ErrorSeverity.FATAL) {
                adAnalytics.reportAdFailed(exception.getMessage());
                adStop();
            } else {
                adAnalytics.reportAdError(exception.getMessage(), severity);
            }
        }
    }

    @NonNull
    private ConvivaSdkConstants.ErrorSeverity getConvivaErrorSeverity(@NonNull BranovexPlayerException exception) {
        // First we check for AD error. Based on severity, terminate or not
        if (exception.getType() == 36) {
            // It is an Ad error. Check inner exception.
            AdException adException = null;
            if (exception.getCause() instanceof AdException) {
                adException = (AdException) exception.getCause();
            }
            if (adException == null) {
                Log.e(TAG, "TYPE_AD_ERROR without AdException cause");
                return ConvivaSdkConstants.ErrorSeverity.FATAL;
            }
            switch (adException.getType()) {
                case AD_BREAK_FETCH_ERROR:
                    return ConvivaSdkConstants.ErrorSeverity.WARNING;
                default:
                    return ConvivaSdkConstants.ErrorSeverity.FATAL;
            }
        }

        // Fallback to exception severity
        if (exception.getSeverity() == 2) {
            return ConvivaSdkConstants.ErrorSeverity.FATAL;
        } else {
            return ConvivaSdkConstants.ErrorSeverity.WARNING;
        }
    }

    /**
     * Ignored when no ad analytics exist.
     */
    public void adSkippedInternal() {
        if (adAnalytics != null) {
            adAnalytics.reportAdSkipped();
        }
    }

    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        // Deliberate no-op as we use player controller state
    }

    /**
     * Feeds the state through the same handler as controller callbacks, so ad checks and the
     * calculator update run as well.
     */
    public void reportPlayerStateInternal(PlayerController.State state) {
        playerListener.onStateChanged(state);
    }

    @NonNull
    @Override
    public Class id() {
        return this.getClass();
    }

    public void onDestroy(@NonNull PlayerController playerController) {
    }

    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
    }

    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
    }

    /**
     * Unknown positions give null. With a null position, adStopInternal never takes its
     * break-ending branch.
     */
    @Nullable
    private ConvivaConstants.AdPosition getConvivaAdPosition(Ad ad) {
        switch (ad.position) {
            case 0:
                return ConvivaConstants.AdPosition.PREROLL;
            case 1:
                return ConvivaConstants.AdPosition.MIDROLL;
            case 2:
                return ConvivaConstants.AdPosition.POSTROLL;
            default:
                return null;
        }
    }

    @Nullable
    private String getConvivaAdString(Ad ad) {
        switch (ad.position) {
            case 0:
                return "Pre-roll";
            case 1:
                return "Mid-roll";
            case 2:
                return "Post-roll";
            default:
                return null;
        }
    }

    /**
     * streamType 0 is server-side and every other value is client-side, so the streamType 1
     * checked in checkForAdError is reported here as client-side.
     */
    private ConvivaSdkConstants.AdType getConvivaAdType(Ad ad) {
        final ConvivaSdkConstants.AdType adType;

        if (ad.streamType == 0) {
            adType = ConvivaSdkConstants.AdType.SERVER_SIDE;
        } else {
            adType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
        }
        return adType;
    }

    @NonNull
    private static Map<String, Object> createPlayerInfo() {
        final HashMap<String, Object> playerInfo = new HashMap<String, Object>();
        playerInfo.put("Conviva.framework", "BranovexPlayer");
        playerInfo.put("Conviva.frameworkVersion", PlayerSDK.getVersion());

        return playerInfo;
    }

    @NonNull
    private static Map<String, Object> createContentInfo(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData metaData) {
        final Bundle extra = metaData.extra.getBundle("EXTRA_CONVIVA_TOKEN");

        HashMap<String, Object> contentInfo = new HashMap<String, Object>();

        // May be null, for example for a playlist with no current item. StreamingListener then
        // fills it from the manifest load.
        final String streamUrl = getContentUrl(playerController);
        if (streamUrl != null) {
            contentInfo.put("Conviva.streamUrl", streamUrl);
        }
        if (metaData.assetId != null) {
            contentInfo.put("Conviva.assetName", metaData.assetId);
        }

        contentInfo.put("Conviva.isLive", metaData.live);

        final String contentType = metaData.live ? "Live" : "VOD";
        contentInfo.put("c3.cm.contentType", contentType);

        final String playerName = extra != null ? extra.getString(META_KEY_APPLICATION_NAME, null) : null;
        if (playerName != null) {
            contentInfo.put("Conviva.playerName", playerName);
        }
        if (metaData.viewerId != null) {
            contentInfo.put("Conviva.viewerId", metaData.viewerId);
        }

        final String defaultResource = extra != null ? extra.getString(META_KEY_DEFAULT_RESOURCE, null) : null;
        if (defaultResource != null) {
            contentInfo.put("Conviva.defaultResource", defaultResource);
        }

        // A zero or negative converted controller duration, such as an unknown one, falls back to
        // the duration from the metadata.
        int duration = (int) TimeUtils.us2s(playerController.getDuration());
        if (duration <= 0) {
            duration = metaData.durationSeconds;
        }

        // The quality's frame rate is truncated to int, so 29.97 becomes 29. A missing or
        // non-positive value falls back to the token bundle's encodedFrameRate, and then to 0.
        int encodedFrameRate = 0;
        VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
        if (videoTrackQuality != null) {
            encodedFrameRate = (int) videoTrackQuality.getFrameRate();
        }
        // If we can not extract frame rate from quality, use user provided
        if (encodedFrameRate <= 0) {
            encodedFrameRate = extra != null ? extra.getInt(META_KEY_ENCODED_FRAMERATE, 0) : 0;
        }

        contentInfo.put("Conviva.duration", duration);
        contentInfo.put("Conviva.encodedFrameRate", encodedFrameRate);

        // Sent as the string "true" or "false", depending on whether the current config carries a
        // DRM configuration.
        PlayerConfig playerConfig = getPlayerConfig(playerController);
        if (playerConfig != null && playerConfig.drmConfiguration != null) {
            contentInfo.put("encrypted", "true");
        } else {
            contentInfo.put("encrypted", "false");
        }

        if (metaData.assetId != null) {
            // This is to override the default name of the stream
            contentInfo.put("name", metaData.assetId);
        }

        // Keys we use for internal communication.
        // We are not adding them to Conviva.
        final String[] blackListedKeys = new String[]{
                META_KEY_APPLICATION_NAME,
                META_KEY_DEFAULT_RESOURCE,
                META_KEY_ENCODED_FRAMERATE
        };
        final Set<String> blackListedKeysSet = new HashSet<String>(Arrays.asList(blackListedKeys));

        // Every other token extra is forwarded under its own key, with null values skipped.
        if (extra != null) {
            final Set<String> keys = extra.keySet();
            for (String key : keys) {
                if (!blackListedKeysSet.contains(key)) {
                    Object value = extra.get(key);
                    if (value != null) {
                        contentInfo.put(key, value);
                    }
                }
            }
        }

        // Custom tags are passed on as they are
        final Bundle bundledPlaybackInfo = metaData.extra.getBundle("EXTRA_CONVIVA_CUSTOM_TAGS");
        if (bundledPlaybackInfo != null) {
            final Set<String> keys = bundledPlaybackInfo.keySet();
            for (String key : keys) {
                Object value = bundledPlaybackInfo.get(key);
                if (value != null) {
                    contentInfo.put(key, value);
                }
            }
        }

        return contentInfo;
    }

    /**
     * Resets lastAdState so the first ad state of the break is always sent. The ad analytics are
     * built against the current videoAnalytics.
     */
    private void createAdAnalytics() {
        final Map<String, Object> playerInfo = createPlayerInfo();

        lastAdState = ConvivaSdkConstants.PlayerState.UNKNOWN;
        adAnalytics = ConvivaAnalytics.buildAdAnalytics(playerController.getContext(), videoAnalytics);
        adAnalytics.setAdPlayerInfo(playerInfo);
    }

    /**
     * STOPPED must go out before the ad analytics are nulled, because reportAdPlaybackState does
     * nothing without them. Then the ad ends and is released, and the current-ad tracking is
     * cleared. Does nothing when no ad is open.
     */
    private void destroyAdAnalytics() {
        if (adAnalytics != null) {
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
            adAnalytics.reportAdEnded();
            adAnalytics.release();
            adAnalytics = null;
            currentAd = null;
            currentAdReachedPlayState = false;
        }
    }

    @NonNull
    private Map<String, Object> createAdInfo(@NonNull final Ad ad) {
        HashMap<String, Object> adInfo = new HashMap<>();

        if (ad.adAssetUri != null) {
            adInfo.put("Conviva.streamUrl", ad.adAssetUri);
        } else if (ad.adTagUri != null) {
            adInfo.put("Conviva.streamUrl", ad.adTagUri);
        }


        if (ad.title == null) {
            adInfo.put("Conviva.assetName", "Unknown");
        } else {
            adInfo.put("Conviva.assetName", ad.title);
        }

        adInfo.put("Conviva.duration", (int) TimeUtils.ms2s(ad.durationMs));
        adInfo.put("Conviva.isLive", Boolean.FALSE);

        adInfo.put("c3.ad.position", getConvivaAdString(ad));
        adInfo.put("c3.ad.technology", getConvivaAdType(ad));

        // Ad tags come from the analytics metadata, which can only be read through a bound
        // controller.
        if (playerController != null) {
            AnalyticsMetaData metaData = getAnalyticsMetaData();

            if (metaData != null) {
                final Bundle adTags = metaData.extra.getBundle("EXTRA_CONVIVA_AD_TAGS");
                if (adTags != null) {
                    final Set<String> keys = adTags.keySet();
                    for (String key : keys) {
                        Object value = adTags.get(key);
                        if (value != null) {
                            adInfo.put(key, value);
                        }
                    }
                    adInfo.put("Conviva.defaultResource", adTags.getString(META_KEY_DEFAULT_RESOURCE));
                }
            }
        }

        return adInfo;
    }

    /**
     * Removes every listener that startInternal registered, including the lifecycle listener on
     * the current view, then unbinds. The lifecycle field is kept so a later start can remove it
     * again. Does nothing when already unbound.
     */
    private void resetPlayerController() {
        if (playerController == null) {
            return;
        }

        playerController.removePlayerListener(playerListener);
        playerController.removeFormatChangeListener(formatListener);
        playerController.removeStreamingEventListener(streamingListener);

        if (playerController instanceof SingleControllerPlaylist) {
            ((SingleControllerPlaylist) playerController).removePlaylistListener(this);
        }

        IPlayerView playerView = playerController.getPlayerView();
        if (playerView != null && lifecycleListener != null) {
            playerView.getLifecycleDelegate().removeLifecycleListener(lifecycleListener);
        }

        playerController = null;
    }

    /**
     * Integer division by 1024, truncating. For example, 5_000_000 bps becomes 4882.
     */
    private int bpsToKbps(int bps) {
        return bps / 1024;
    }

    /**
     * Combines the bitrates according to the reporting mode. Values of 0 or less are never sent.
     * With onlyIfChanged, a value equal to the last one is dropped.
     */
    private void maybeReportContentBitrate(int audioBitrateBps, int videoBitrateBps, boolean onlyIfChanged) {
        if (videoAnalytics == null) {
            return;
        }

        int bitrateBps = bitrateReporting.combine(audioBitrateBps, videoBitrateBps);
        if (bitrateBps > 0 && (!onlyIfChanged || lastReportedBitrateBps != bitrateBps)) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bpsToKbps(bitrateBps));
            lastReportedBitrateBps = bitrateBps;
        }

    }

    /**
     * Without metadata the mode falls back to VIDEO_AUDIO.
     */
    private void updateBitrateReporting(@Nullable AnalyticsMetaData metaData) {
        bitrateReporting = (metaData != null) ? ConvivaPlugin.getBitrateReporting(metaData) : ConvivaPlugin.BitrateReporting.VIDEO_AUDIO;
        if (calculator != null) {
            calculator.setBitrateReporting(bitrateReporting);
        }
    }

    /**
     * Ignored before a session exists and for the same config object. Otherwise the previous
     * item's playback is ended, then the calculator, last bitrate and format state are reset so
     * old values neither suppress nor mix with the new item's.
     */
    public void onItemChange(@NonNull PlayerConfig config) {
        if (videoAnalytics == null) {
            // Session not started yet
            return;
        }
        if (currentConfig == config) {
            // Same config
            return;
        }
        if (currentConfig != null) {
            videoAnalytics.reportPlaybackEnded();
        }

        // Recorded before the metadata check, so a config without metadata is not retried when it
        // is passed again.
        currentConfig = config;

        if (calculator != null) {
            calculator.reset();
        }

        lastReportedBitrateBps = 0;

        if (formatListener != null) {
            formatListener.reset();
        }

        final AnalyticsMetaData metaData = getAnalyticsMetaData();
        updateBitrateReporting(metaData);

        // Also taken when no controller is bound, which keeps createContentInfo from receiving a
        // null controller.
        if (metaData == null) {
            Log.i(TAG, "No AnalyticsMetaData for current config");
            return;
        }

        contentInfo = createContentInfo(playerController, metaData);
        videoAnalytics.setPlayerInfo(createPlayerInfo());
        videoAnalytics.setContentInfo(contentInfo);
        videoAnalytics.reportPlaybackRequested();
    }

    /**
     * Sends STOPPED before destroy ends the playback; any open ad break is closed inside destroy.
     */
    public void onPlaylistEnded() {
        this.reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
        destroy();
    }

    /**
     * Drops a state equal to the last one sent. Two Idle transitions in a row, for example,
     * produce one STOPPED.
     */
    private void reportVideoPlaybackState(ConvivaSdkConstants.PlayerState state) {
        if (videoAnalytics == null || lastVideoState == state) {
            return;
        }

        Log.d(TAG, "Report video state: " + state);

        lastVideoState = state;
        videoAnalytics.reportPlaybackMetric("Conviva.playback_state", state);
    }

    /**
     * Drops repeats like the content variant. A PLAYING report also marks the current ad as
     * started, for checkForAdError.
     */
    private void reportAdPlaybackState(ConvivaSdkConstants.PlayerState state) {
        if (adAnalytics == null || lastAdState == state) {
            return;
        }

        Log.d(TAG, "Report Ad state: " + state);

        lastAdState = state;

        if (state == ConvivaSdkConstants.PlayerState.PLAYING) {
            currentAdReachedPlayState = true;
        }

        adAnalytics.reportAdMetric("Conviva.playback_state", state);
    }

    @Nullable
    private static PlayerConfig getPlayerConfig(@NonNull PlayerController playerController) {
        if (playerController instanceof SingleControllerPlaylist) {
            return ((SingleControllerPlaylist) playerController).getCurrentItem();
        }
        return playerController.getPlayerConfig();
    }

    @Nullable
    private static String getContentUrl(@NonNull PlayerController playerController) {
        if (playerController instanceof SingleControllerPlaylist) {
            PlayerConfig playerConfig = ((SingleControllerPlaylist) playerController).getCurrentItem();
            if (playerConfig != null) {
                return playerConfig.contentUrl;
            }
            Log.e(TAG, "Current item is null. Can't extract Url.");
            return null;
        }
        return playerController.getPath();
    }

    @Nullable
    private AnalyticsMetaData getAnalyticsMetaData() {
        if (playerController == null) {
            return null;
        }

        if (playerController instanceof SingleControllerPlaylist) {
            PlayerConfig playerConfig = getPlayerConfig(this.playerController);
            return playerConfig != null ? playerConfig.analyticsMetaData : null;
        }

        return playerController.getAnalyticsMetaData();
    }

    /**
     * Follows the view lifecycle to allow ad-end reporting only while the player operates on the
     * view.
     */
    private final class ConvivaLifecycleListener implements PlayerViewLifecycleDelegate.LifecycleListener {

        public void onPostStart() {
            // We can report ad events only after player starts to operate on given view
            allowReportAdEnd = true;
        }

        public void onPostResume(@NonNull PlayerController playerController) {
        }

        public void onBeforeRelease(boolean willBePlayingInBackground) {
            // Ad events must be reported before player surface is released
            allowReportAdEnd = false;
        }

        public void onPostRelease(boolean willBePlayingInBackground) {
        }

        public void onPostDestroy() {
        }
    }

    /**
     * Turns controller states into content states and, while an ad is open, into ad states as
     * well. After each state it updates the average bitrate calculator.
     */
    private class PlayerControllerListener extends AbstractPlayerListener {
        public void onStateChanged(@NonNull PlayerController.State state) {
            if (videoAnalytics == null) {
                return;
            }

            // Runs before the state is mapped, so a client-side ad that never played is failed
            // before content states are reported.
            checkForAdError();

            if (playerController != null && adAnalytics != null) {
                reportAdMetrics(state);
            }

            switch (state) {
                case Idle:
                    reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
                    break;

                case Buffering:
                    if (!postrollCompleted) {
                        reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                    }
                    break;

                case Finished:
                    // Closes any pending seek. A non-playlist controller ends the session here,
                    // while a playlist waits for onPlaylistEnded.
                    seekEnd();
                    if (!(playerController instanceof SingleControllerPlaylist)) {
                        reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
                        destroy();
                    }
                    break;

                case Pausing:
                    if (!postrollCompleted) {
                        reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.PAUSED);
                    }
                    break;

                case Playing:
                    if (!postrollCompleted) {
                        reportVideoPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
                    }
                    break;
            }

            if (calculator != null) {
                calculator.update();
            }
        }

        /**
         * Type 31 is also routed as an ad error with no ad. Every fatal error then goes to
         * sendError with its type name, text and severity.
         */
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
            if (e.getType() == 31) {
                adError(null, e);
            }
            sendError(BranovexPlayerException.typeString(e.getType()), e.toString(), e.getSeverity());
        }

        /**
         * Updates only when content info already holds an Integer duration that differs, then
         * resends the whole map.
         */
        public void onDurationChanged(long durationUs) {
            if (videoAnalytics == null) {
                return;
            }

            if (contentInfo != null) {
                int duration = (int) TimeUtils.us2s(durationUs);
                Object oldDuration = contentInfo.get("Conviva.duration");
                if (oldDuration instanceof Integer) {
                    if (duration != (Integer) oldDuration) {
                        contentInfo.put("Conviva.duration", duration);
                        videoAnalytics.setContentInfo(contentInfo);
                    }
                }
            }
        }


        /**
         * Only Buffering, Playing and Finished change the ad state; Pausing and Idle are ignored.
         * Nothing is sent while ad-end reporting is blocked.
         */
        private void reportAdMetrics(@NonNull PlayerController.State state) {
            if (adAnalytics == null || !allowReportAdEnd) {
                return;
            }

            switch (state) {
                case Buffering:
                    reportAdPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                    break;
                case Playing:
                    reportAdPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
                    break;
                case Finished:
                    reportAdPlaybackState(ConvivaSdkConstants.PlayerState.STOPPED);
                    break;
            }
        }

        /**
         * Fires when a client-side ad was started but never reached PLAYING, the ad interface is
         * not playing, and the controller reports Playing.
         */
        private void checkForAdError() {
            // Check if ad is loaded but not playing
            // Check that the player is indeed playing
            if (currentAd != null && currentAd.streamType == 1 &&
                    !currentAdReachedPlayState &&
                    playerController != null &&
                    !playerController.getAdInterface().isPlaying() &&
                    playerController.getPlayerState() == PlayerController.State.Playing) {
                final BranovexPlayerException exception = new BranovexPlayerException(
                        2,
                        16,
                        "Loading Ad canceled because of an issue.");
                adError(currentAd, exception);
            }
        }
    }

    /**
     * Answers the Conviva SDK's polling. Each metric is sent only when it differs from the value
     * this instance last sent. The instance is created once per session, so its cached values
     * persist across playlist items.
     */
    private final class ICallbackImpl implements ConvivaExperienceAnalytics.ICallback {
        @NonNull
        private final ConvivaVideoAnalytics videoAnalytics;
        private long lastPlayHeadTimeMs = TIME_UNKNOWN_MS;
        private int lastBufferLengthMs = -1;
        private int lastRenderedFrameRate = FRAME_RATE_UNKNOWN;
        private int lastAverageBitrateKbps = 0;

        private ICallbackImpl(@NonNull ConvivaVideoAnalytics videoAnalytics) {
            this.videoAnalytics = videoAnalytics;
        }

        /**
         * Holds the values read together in one task on the controller's handler.
         */
        private class PlayerSnapshot {
            final long preBufferTimeUs;
            final long positionUs;
            final boolean adPlaying;
            final long liveStartTimeUs;

            PlayerSnapshot(long preBufferTimeUs, long positionUs, boolean adPlaying, long liveStartTimeUs) {
                this.preBufferTimeUs = preBufferTimeUs;
                this.positionUs = positionUs;
                this.adPlaying = adPlaying;
                this.liveStartTimeUs = liveStartTimeUs;
            }
        }

        public void update() {
            AverageBitrateCalculator calculator = ConvivaAnalyticsSession.this.calculator;
            if (calculator == null) {
                return;
            }

            final PlayerControllerContext playerControllerContext = calculator.getPlayerControllerContext();

            // Runs the reads on the controller's handler and falls back to null.
            final PlayerSnapshot snapshot = playerControllerContext.handler.runNullable(() -> {
                final long bufferUs = playerControllerContext.player.getPreBufferTime();
                final long positionUs = playerControllerContext.player.getPosition();
                final boolean adPlaying = playerControllerContext.player.getAdInterface().isPlaying();
                final long liveStartTimeUs = playerControllerContext.player.isLive() ? playerControllerContext.player.getLiveStartTime() : TIME_UNKNOWN_MS;


                return new PlayerSnapshot(bufferUs, positionUs, adPlaying, liveStartTimeUs);
            }, null);


            if (snapshot == null) {
                // Player Controller has been destroyed
                return;
            }


            // Buffer length is sent in whole milliseconds, narrowed to int.
            final int bufferLength = (int) TimeUtils.us2ms(snapshot.preBufferTimeUs);
            if (bufferLength != lastBufferLengthMs) {
                videoAnalytics.reportPlaybackMetric("Conviva.playback_buffer_length", bufferLength);
                lastBufferLengthMs = bufferLength;
            }

            final long playHeadTimeMs = TimeUtils.us2ms(snapshot.positionUs);

            if (playHeadTimeMs != lastPlayHeadTimeMs) {
                videoAnalytics.reportPlaybackMetric("Conviva.playback_head_time", playHeadTimeMs);
                lastPlayHeadTimeMs = playHeadTimeMs;
            }

            // Read directly, outside the handler task. A missing quality yields the unknown rate,
            // which is never sent, so the last reported rate stands.
            final VideoTrackQuality videoQuality = playerControllerContext.player.getVideoQuality();
            final int renderedFrameRate = videoQuality != null ? (int) videoQuality.getFrameRate() : FRAME_RATE_UNKNOWN;

            if (renderedFrameRate != FRAME_RATE_UNKNOWN && renderedFrameRate != lastRenderedFrameRate) {
                videoAnalytics.reportPlaybackMetric("Conviva.playback_frame_rate", renderedFrameRate);
                lastRenderedFrameRate = renderedFrameRate;
            }

            // The calculator advances only while no ad plays. Live content adds the live start
            // time, so position 30_000_000 µs with start 1_000_000_000 µs becomes 1_030_000_000
            // µs.
            if (!snapshot.adPlaying) {
                long absolutePositionUs = snapshot.positionUs;
                if (snapshot.liveStartTimeUs > 0) {
                    absolutePositionUs = absolutePositionUs + snapshot.liveStartTimeUs;
                }
                calculator.updateWithAbsolutePosition(absolutePositionUs);
                final int averageBitrate = bpsToKbps(calculator.getAverageBitrate());

                if (averageBitrate != lastAverageBitrateKbps) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_avg_bitrate", averageBitrate);
                    lastAverageBitrateKbps = averageBitrate;
                }
            }
        }

        @Override
        public void update(String message) {
        }

    }

    /**
     * Keeps the latest audio and video bitrates from format changes and sends their combination
     * once every track the mode needs has one. It also forwards encoded frame rate and resolution
     * changes.
     */
    private class FormatListener implements FormatChangeListener {
        private int videoBitrateBps;
        private int audioBitrateBps;
        private int lastReportedWidthPx = -1;
        private int lastReportedHeightPx = -1;

        public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality quality) {
            videoBitrateBps = format.bitrate;
            reportBitrateIfReady();
            maybeReportEncodedFrameRate(format);
            maybeReportResolution(format);
            if (calculator != null) {
                calculator.update();
            }
        }

        public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
            audioBitrateBps = format.bitrate;
            reportBitrateIfReady();
            if (calculator != null) {
                calculator.update();
            }
        }

        public void onSubtitleFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
        }

        /**
         * Called on item change so stale bitrates and the last resolution carry nothing over to
         * the new item.
         */
        void reset() {
            videoBitrateBps = 0;
            audioBitrateBps = 0;
            lastReportedWidthPx = -1;
            lastReportedHeightPx = -1;
        }

        /**
         * Updates only while the stored value is an Integer that differs from the format's rate,
         * then resends the whole content map.
         */
        private void maybeReportEncodedFrameRate(@NonNull Format format) {
            if (videoAnalytics == null) {
                return;
            }
            if (format.frameRate != Format.NO_VALUE && contentInfo != null) {
                Object oldEncodedFrameRate = contentInfo.get("Conviva.encodedFrameRate");
                if (oldEncodedFrameRate instanceof Integer) {
                    if (format.frameRate != (Integer) oldEncodedFrameRate) {
                        contentInfo.put("Conviva.encodedFrameRate", format.frameRate);
                        videoAnalytics.setContentInfo(contentInfo);
                    }
                }
            }
        }

        /**
         * Requires both dimensions, and sends only when the width or height differs from the last
         * pair.
         */
        private void maybeReportResolution(@NonNull Format format) {
            if (videoAnalytics == null) {
                return;
            }
            if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
                if (lastReportedWidthPx != format.width || lastReportedHeightPx != format.height) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_resolution", format.width, format.height);
                    lastReportedWidthPx = format.width;
                    lastReportedHeightPx = format.height;
                }
            }
        }

        /**
         * Waits until every track the mode needs has a positive bitrate. In VIDEO_AUDIO mode with
         * both tracks, a video change alone sends nothing while audio is still 0, and the later
         * audio change sends the sum. A missing track is not required.
         */
        private void reportBitrateIfReady() {
            if (playerController == null || videoAnalytics == null) {
                return;
            }
            final AudioTrack audio = playerController.getAudioTrack();
            final VideoTrack video = playerController.getVideoTrack();

            final boolean hasAudio = bitrateReporting.includeAudio && audio != null;
            final boolean hasVideo = bitrateReporting.includeVideo && video != null;

            if (!hasAudio && !hasVideo) {
                // This is some weird mode
                return;
            }

            final boolean gotAudioBitrate = hasAudio && audioBitrateBps > 0;
            final boolean gotVideoBitrate = hasVideo && videoBitrateBps > 0;

            if ((hasAudio && !gotAudioBitrate) || (hasVideo && !gotVideoBitrate)) {
                return;
            }

            // Expectations are fulfilled for current reporting mode
            maybeReportContentBitrate(hasAudio ? audioBitrateBps : 0, hasVideo ? videoBitrateBps : 0, true);
        }
    }

    /**
     * Fills the stream URL from manifest loads when the controller has none, and attributes some
     * load errors to the current ad.
     */
    private class StreamingListener extends AbstractStreamingEventListener {
        @Override
        public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType,
                                  int trigger, @Nullable Format format, long mediaStartTimeMs,
                                  long mediaEndTimeMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders) {

            if (playerController == null) {
                return;
            }

            if (getContentUrl(playerController) != null) {
                return;
            }
            if (dataType != 4) {
                // We are interested only in manifest loads
                return;
            }

            if (videoAnalytics == null) {
                return;
            }

            final AnalyticsMetaData metaData = getAnalyticsMetaData();
            // Content info may not exist yet; it is built here when metadata is available.
            if (contentInfo == null && metaData != null) {
                contentInfo = createContentInfo(playerController, metaData);
            }

            if (contentInfo != null) {
                // Every matching manifest load rewrites the URL and resends the whole map.
                contentInfo.put("Conviva.streamUrl", dataSpec.uri.toString());
                videoAnalytics.setContentInfo(contentInfo);
            }
        }

        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger,
                                @Nullable Format format, long mediaStartTimeMs, long mediaEndTimeMs,
                                long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt,
                                int maxAttempts, Map<String, List<String>> headers, @Nullable DownloadException e) {

            // Only load type 6 while an ad is current is turned into an ad error; all other load
            // errors are ignored.
            if (currentAd == null) {
                return;
            }
            if (dataType != 6) {
                return;
            }
            final BranovexPlayerException exception = new BranovexPlayerException(
                    2,
                    16,
                    "Loading Ad canceled due to network issues.");
            adError(currentAd, exception);
        }
    }
}
