/*
 * Turns player, playlist and ad events into a Nielsen AppSdk call sequence: play starts a stream,
 * loadMetadata begins measuring content or an ad, setPlayheadPosition reports progress, stop
 * pauses measuring and end closes the stream. startInternal attaches to a PlayerController,
 * creates the AppSdk wrapper once, parses per-asset JSON from the metadata extras and registers
 * listeners. stopInternal, releaseInternal and onDestroy undo this. The flags streamStarted,
 * measuring and contentCompleted and the current ad are shared by every callback and decide which
 * call comes next. Metadata sent to the SDK layers app-supplied JSON first and fills in inferred
 * values only for keys still absent.
 */
package com.branovex.sdk.nielsen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdClientInterface;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.MetadataListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.utils.DataUtils;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.extractor.metadata.id3.PrivFrame;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;
import com.nielsen.app.sdk.AppSdk;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link AnalyticsSession} specialization for Nielsen.
 *
 * <p>NielsenAnalyticsSession reports player state transitions, ad breaks and playhead positions
 * to the Nielsen AppSdk.
 */
class NielsenAnalyticsSession extends AnalyticsSession implements NielsenComponent, SingleControllerPlaylist.PlaylistListener {

  /**
   * Factory used by startInternal to create the AppSdk wrapper.
   */
  @NonNull
  private final NielsenPlugin nielsenPlugin;

  /**
   * Null until startInternal creates it, and null again after terminate closes it; if creation
   * throws it stays null, isMeasured is false and nothing is reported.
   */
  @Nullable
  private NielsenPlugin.AppSdkWrapper appSdk;

  /**
   * True from startStream (play) until endStream (end); also gates sendId3.
   */
  private boolean streamStarted;
  /**
   * True between a loadMetadata call and the matching stop, so metadata is never loaded twice in a
   * row and stop is sent once.
   */
  private boolean measuring;
  /**
   * Set when a postroll ends the content stream so a later Playing state does not start a new one;
   * cleared by setCurrentContent and seekStartInternal.
   */
  private boolean contentCompleted;
  /**
   * Ad currently playing, set in adStartInternal and cleared in adStopInternal; while non-null the
   * playhead comes from the ad listener and content positions are ignored.
   */
  @Nullable
  private Ad ad;

  @Nullable
  private PlayerController playerController;
  /**
   * Only set when the controller is a SingleControllerPlaylist; compared by identity in
   * onItemChange and preferred by getMediaUrl.
   */
  @Nullable
  private PlayerConfig currentItem;
  /**
   * Null means there is no content to measure, see isMeasured.
   */
  @Nullable
  private AnalyticsMetaData currentMetaData;

  /**
   * These three are never null: setCurrentContent replaces them with an empty object when the
   * extra is missing or is not valid JSON.
   */
  @NonNull
  private JSONObject channelInfo = new JSONObject();
  @NonNull
  private JSONObject contentMetadata = new JSONObject();
  @NonNull
  private JSONObject adMetadata = new JSONObject();

  // Cached playback start time of the current live stream, reset when a stream starts
  @Nullable
  private String playbackStartTime;

  private final PlayerListener playerListener = new AbstractPlayerListener() {
    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
      NielsenAnalyticsSession.this.onPlayerStateChanged(state);
    }

    @Override
    public void onPlaybackPositionChanged(long positionMs) {
      // The position argument is not used; the playhead is read again from the controller so live
      // content can report broadcast time.
      NielsenAnalyticsSession.this.onContentPositionChanged();
    }
  };

  private final MetadataListener metadataListener = new MetadataListener() {
    @Override
    @OptIn(markerClass = UnstableApi.class)
    public void onMetadata(@NonNull List<Metadata.Entry> metadata) {
      // Hands timed metadata entries to sendId3, which filters them.
      NielsenAnalyticsSession.this.sendId3(metadata);
    }
  };

  /**
   * Only the ad playhead is handled here; ad start and stop arrive through adStartInternal and
   * adStopInternal.
   */
  private final AdInterface.Listener adListener = new AdInterface.Listener() {
    @Override
    public void onAdWillStart(@NonNull Ad ad) {

    }

    @Override
    public void onAdStarted(@NonNull Ad ad) {

    }

    @Override
    public void onAdCompleted() {

    }

    @Override
    public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException e) {

    }

    @Override
    public void onAdSkipped() {

    }

    @Override
    public void onAdPlaybackPositionChanged(long playbackPositionMs) {
      if (isMeasured()) {
        // Integer division truncates, e.g. 2999 ms is reported as 2 s.
        appSdk.setPlayheadPosition(playbackPositionMs / 1000);
      }
    }

    @Override
    public void onAdPaused() {

    }

    @Override
    public void onAdResumed(@NonNull Ad ad) {

    }

    @Override
    public void onAdClicked(@Nullable String clickthroughUrl) {

    }
  };

  /**
   * Drives the stream from player state; every branch assumes appSdk is non-null, which isMeasured
   * guarantees.
   */
  private void onPlayerStateChanged(@NonNull PlayerController.State state) {
    if (!isMeasured()) {
      return;
    }

    switch (state) {
      case Preparing: {
        // Start the stream if it is not running yet
        if (!streamStarted) {
          startStream();
        }
        break;
      }
      case Playing: {

        // ads handle the start/end of stream and handle their own pauses
        if (ad == null) {

          // After a postroll has ended the stream, contentCompleted keeps resumed playback from
          // opening a new one.
          if (!streamStarted && !contentCompleted) {
            startStream();
          }

          // The measuring check means a Playing state repeated without a pause does not reload
          // metadata.
          if (streamStarted && !measuring) {
            loadContentMetadata();
          }
        } else if (!measuring) {
          // Resume measuring the ad that is currently playing
          loadAdMetadata(ad);
        }
        break;
      }
      case Pausing: {
        // The next Playing state reloads metadata because stopMeasuring clears measuring.
        stopMeasuring(true);
        break;
      }
      case Finished: {
        // Playlists end the stream in onPlaylistEnded
        if (!(playerController instanceof SingleControllerPlaylist)) {
          endStream();
        }
        break;
      }
      default: {
        // Nothing to do on other states
        break;
      }
    }
  }

  private void onContentPositionChanged() {
    // Content playhead is only sent while no ad is active and the player is actually Playing.
    if (isMeasured()
        && ad == null
        && playerController != null
        && playerController.getPlayerState() == PlayerController.State.Playing) {
      appSdk.setPlayheadPosition(getContentPlayheadSeconds());
    }
  }

  /**
   * For VOD, a negative position is clamped to 0 before TimeUtils.us2s converts microseconds to
   * seconds; with no controller the result is 0.
   */
  private long getContentPlayheadSeconds() {
    if (currentMetaData != null && currentMetaData.live) {
      // For live content the broadcast time is reported, falling back to the current UTC time
      // in seconds since the epoch
      Long broadcastTimeSeconds = getBroadcastTimeSeconds();
      return broadcastTimeSeconds != null ? broadcastTimeSeconds : (System.currentTimeMillis() / 1000);
    }
    return playerController != null
        ? TimeUtils.us2s(Math.max(playerController.getPosition(), 0))
        : 0;
  }

  /**
   * @return the absolute broadcast time in seconds, or null if not available
   */
  @Nullable
  private Long getBroadcastTimeSeconds() {
    // Adds the live start time to the position, both in microseconds, and returns null when the
    // start time is not positive or the position is negative so callers can fall back.
    if (playerController == null) {
      return null;
    }
    long liveStartTimeUs = playerController.getLiveStartTime();
    long positionUs = playerController.getPosition();
    return liveStartTimeUs > 0 && positionUs >= 0
        ? TimeUtils.us2s(liveStartTimeUs + positionUs)
        : null;
  }

  @OptIn(markerClass = UnstableApi.class)
  private void sendId3(@Nullable List<Metadata.Entry> metadata) {
    // ID3 is only forwarded inside a started stream.
    if (appSdk == null || metadata == null || !streamStarted) {
      return;
    }

    for (Metadata.Entry meta : metadata) {

      if (!(meta instanceof PrivFrame)) {
        continue;
      }

      PrivFrame priv = (PrivFrame) meta;

      // Only PRIV frames whose owner string starts with METADATA_PREFIX are used; the owner string
      // itself is what is sent.
      if (priv.owner == null || !priv.owner.startsWith(METADATA_PREFIX)) {
        continue;
      }

      String truncated = priv.owner;
      // With METADATA_MAX_LENGTH at 249, an owner of 249 or more characters is cut to its first
      // 248.
      if (priv.owner.length() >= METADATA_MAX_LENGTH) {
        // Overlong payloads are truncated
        truncated = priv.owner.substring(0, METADATA_MAX_LENGTH - 1);
      }
      Log.d(TAG, "Send Id3: " + truncated);
      appSdk.sendID3(truncated);
    }
  }

  NielsenAnalyticsSession(@NonNull NielsenPlugin nielsenPlugin) {
    this.nielsenPlugin = nielsenPlugin;
  }

  @Override
  public void startInternal(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
    // Precondition: a session can be restarted on the same controller, but must be detached before
    // moving to another.
    if (playerController != null && playerController != controller) {
      throw new IllegalStateException("Cannot start session while being attached to another " +
          "PlayerController. Missing detachFromController() call?");
    }

    this.playerController = controller;

    // Created once and reused across restarts until terminate; the application context is used so
    // the SDK does not hold the caller's context.
    if (appSdk == null) {
      try {
        appSdk = nielsenPlugin.createAppSdk(controller.getContext().getApplicationContext());
      } catch (Exception e) {
        Log.e(TAG, "Error while creating the Nielsen AppSdk: " + e.getMessage(), e);
      }
    }

    // Captured before setCurrentContent overwrites it so an asset change can be detected.
    AnalyticsMetaData previousMetaData = currentMetaData;
    AnalyticsMetaData current = metaData;

    // For playlists, the current item's metadata replaces the metadata passed in whenever an item
    // exists.
    if (controller instanceof SingleControllerPlaylist) {
      currentItem = ((SingleControllerPlaylist) controller).getCurrentItem();
      if (currentItem != null) {
        current = currentItem.analyticsMetaData;
      }
    } else {
      currentItem = null;
    }

    setCurrentContent(current);

    // A running stream survives a restart only when both metadata objects exist and their asset
    // ids match; TextUtils.equals treats two null ids as equal.
    if (streamStarted && (previousMetaData == null || currentMetaData == null
        || !TextUtils.equals(previousMetaData.assetId, currentMetaData.assetId))) {
      endStream();
    }

    Log.d(TAG, "Controller connected, adding listeners");
    addListeners(controller);
  }

  /**
   * With null metadata, an empty Bundle leaves all three JSON objects empty; contentCompleted is
   * cleared because this is new content.
   */
  private void setCurrentContent(@Nullable AnalyticsMetaData newMetaData) {
    currentMetaData = newMetaData;
    Bundle extra = newMetaData != null
        ? newMetaData.extra
        : new Bundle();
    channelInfo = parseMetadata(extra, "EXTRA_NIELSEN_CHANNEL_INFO");
    contentMetadata = parseMetadata(extra, "EXTRA_NIELSEN_CONTENT_METADATA");
    adMetadata = parseMetadata(extra, "EXTRA_NIELSEN_AD_METADATA");
    contentCompleted = false;
  }

  // returns true if there is a stream that should be measured
  private boolean isMeasured() {
    return appSdk != null
        && currentMetaData != null;
  }

  /**
   * Clearing playbackStartTime makes the next content metadata compute pbstarttm again for the new
   * stream.
   */
  private void startStream() {
    Log.d(TAG, "Play");
    appSdk.play(getChannelInfo());
    streamStarted = true;
    playbackStartTime = null;
  }

  private void loadAdMetadata(@NonNull Ad ad) {
    Log.d(TAG, "Load metadata: ads");
    appSdk.loadMetadata(getAdMetadata(ad));
    measuring = true;
  }

  private void loadContentMetadata() {
    Log.d(TAG, "Load metadata: content");
    appSdk.loadMetadata(getContentMetadata());
    measuring = true;
  }

  /**
   * Does nothing unless measuring, so repeated pauses send only one stop.
   */
  private void stopMeasuring(boolean updatePlayhead) {
    if (appSdk != null && measuring) {
      // Ads report their playhead in onAdPlaybackPositionChanged, for content the last position
      // is reported here
      if (updatePlayhead && ad == null && playerController != null) {
        appSdk.setPlayheadPosition(getContentPlayheadSeconds());
      }
      Log.d(TAG, "Stop");
      appSdk.stop();
      measuring = false;
    }
  }

  /**
   * Measuring is stopped before end so the SDK receives stop then end; streamStarted is cleared
   * even when appSdk is null.
   */
  private void endStream() {
    if (appSdk != null && streamStarted) {
      stopMeasuring(true);
      Log.d(TAG, "End");
      appSdk.end();
    }
    streamStarted = false;
  }

  @Override
  public void onItemChange(@NonNull PlayerConfig item) {
    if (item == currentItem) {
      return;
    }

    PlayerConfig previousItem = currentItem;
    currentItem = item;
    // The first item report after startInternal already applied this item's metadata, so the
    // running stream is kept.
    if (previousItem == null && item.analyticsMetaData == currentMetaData) {
      return;
    }

    Log.d(TAG, "Playlist item change");

    // Stops without a playhead update; endStream then finds measuring false, so its own
    // stopMeasuring(true) sends nothing.
    stopMeasuring(false);
    endStream();
    setCurrentContent(item.analyticsMetaData);

    if (item.analyticsMetaData == null) {
      Log.w(TAG, "Playlist item without analytics metadata, it is not measured");
      return;
    }

    if (!isMeasured()) {
      return;
    }

    // A new stream starts at once; content metadata is loaded now only if already Playing,
    // otherwise the next Playing state loads it.
    startStream();

    if (ad == null && playerController != null && playerController.getPlayerState() == PlayerController.State.Playing) {
      loadContentMetadata();
    }
  }

  @Override
  public void onPlaylistEnded() {
    endStream();
  }

  @NonNull
  private static JSONObject parseMetadata(@NonNull Bundle extra, @NonNull String field) {
    String json = extra.getString(field);
    if (json == null) {
      Log.d(TAG, field + " not set, only inferred values are reported");
      return new JSONObject();
    }
    try {
      return new JSONObject(json);
    } catch (JSONException e) {
      Log.e(TAG, "Error while parsing " + field + ": " + e.getMessage(), e);
      return new JSONObject();
    }
  }

  @Override
  public void stopInternal() {
    // Listeners are removed but streamStarted is left set, so a later startInternal with the same
    // asset id continues the same stream.
    if (playerController != null) {
      removeListeners(playerController);
    }
    stopMeasuring(true);
  }

  @Override
  public void releaseInternal() {
    // Read once so the later checks use the same controller reference.
    PlayerController controller = playerController;
    // Get the player looper, which might have already been released
    Looper playerLooper = controller != null
        ? controller.getPlayerLooper()
        : null;

    // Termination runs on the player looper, the thread the listener callbacks come from; post
    // returns false when that looper is exiting.
    if (playerLooper != null && Looper.myLooper() != playerLooper) {
      // Terminate on the player looper
      if (!new Handler(playerLooper).post(this::terminate)) {
        // Without this the stream can't be closed, release anyway but warn about it
        Log.w(TAG, "The player looper is gone, the session can not be terminated");
      }
    } else {
      terminate();
    }
  }

  @Override
  public void adStartInternal(Ad ad) {
    if (!isMeasured()) {
      return;
    }

    if (ad.position == 1) {
      // Midroll
      stopMeasuring(true);
    } else if (ad.position == 2) {
      // Postroll: the content stream ends before the ad plays
      endStream();
      // The stream is already ended; this flag stops Playing from restarting it once the postroll
      // finishes.
      contentCompleted = true;
    } else if (ad.position == 0) {
      // Preroll
      if (!streamStarted) {
        startStream();
      }
      if (!measuring) {
        loadContentMetadata();
      }
    }
    this.ad = ad;
    loadAdMetadata(ad);
  }

  @Override
  public void adStopInternal() {
    // Requires a preceding adStartInternal; without an active ad there is nothing to stop.
    if (!isMeasured() || ad == null) {
      return;
    }

    stopMeasuring(true);

    // Content continues after prerolls and midrolls
    if (ad.position == 0 || ad.position == 1) {
      loadContentMetadata();
    }
    this.ad = null;
  }

  @Override
  public void reportPlayerStateInternal(PlayerController.State state) {
    // Follows the same path as the player listener.
    onPlayerStateChanged(state);
  }

  @Override
  public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
    // Not currently handled
  }

  @Override
  public void sendErrorInternal(String code, String message, int severity) {
    // Errors are not reported
  }

  @Override
  public void seekStartInternal(long positionUs) {
    // Seeking back after a postroll lets the next Playing state start a new stream.
    contentCompleted = false;
  }

  @Override
  public void seekEndInternal() {

  }

  @Override
  public void detachFromControllerInternal() {
    // Only listeners and the reference are dropped; stream state and appSdk are kept for a later
    // startInternal.
    if (playerController != null) {
      removeListeners(playerController);
      playerController = null;
    }
  }

  @Nullable
  @Override
  public Class id() {
    return NielsenComponent.class;
  }

  @Override
  public void onDestroy(@NonNull PlayerController playerController) {
    // Ignores controllers this session is not attached to, so another player's teardown does not
    // close this SDK.
    if (this.playerController != playerController) {
      Log.w(TAG, "Received onDestroy from un-attached PlayerController");
      return;
    }
    terminate();
  }

  /**
   * The stream is ended while appSdk is still open, then appSdk is closed and cleared so a later
   * startInternal creates a new one.
   */
  private void terminate() {
    endStream();
    detachFromControllerInternal();
    if (appSdk != null) {
      Log.d(TAG, "Close");
      appSdk.close();
      appSdk = null;
    }
  }

  @Override
  public void onOpenState(PlayerController controller, PlayerConfig item) {
    // Not handled
  }

  @Override
  public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {
    // Not handled
  }

  /**
   * Paired with removeListeners, which must receive the same controller to unregister the same
   * instances.
   */
  private void addListeners(@NonNull PlayerController controller) {
    controller.addPlayerListener(playerListener);
    controller.getAdInterface().addAdListener(adListener);

    if (controller instanceof SingleControllerPlaylist) {
      ((SingleControllerPlaylist) controller).addPlaylistListener(this);
    }
  }

  private void removeListeners(@NonNull PlayerController controller) {
    controller.removePlayerListener(playerListener);
    controller.getAdInterface().removeAdListener(adListener);

    if (controller instanceof SingleControllerPlaylist) {
      ((SingleControllerPlaylist) controller).removePlaylistListener(this);
    }
  }

  private static final String TAG = "Nielsen-Component";

  private static final boolean ENABLE_SENDING_ID3_METADATA = false;

  private static final String METADATA_PREFIX = "www.nielsen.com";

  /**
   * Length limit used by sendId3; payloads at or above it are truncated.
   */
  private static final int METADATA_MAX_LENGTH = 249;

  private static final String KEY_CHANNEL_NAME = "channelName";
  private static final String KEY_MEDIA_URL = "mediaURL";

  private static final String KEY_TYPE = "type";
  private static final String KEY_ASSET_ID = "assetid";
  private static final String KEY_TITLE = "title";
  private static final String KEY_LENGTH = "length";
  private static final String KEY_IS_LIVE_STATION = "islivestn";
  private static final String KEY_PLAYBACK_START_TIME = "pbstarttm";

  private static final String KEY_STATION_ID = "stationId";
  private static final String KEY_SUB_BRAND = "subbrand";
  /**
   * Keys copied from content metadata into ad metadata when the ad metadata lacks them.
   */
  private static final String[] CONTENT_KEYS_FOR_ADS = new String[]{
      KEY_STATION_ID,
      KEY_SUB_BRAND,
      KEY_IS_LIVE_STATION,
      KEY_PLAYBACK_START_TIME
  };

  /**
   * Length reported for live content and for content of unknown duration.
   */
  private static final long LIVE_LENGTH_SECONDS = 0;
  /**
   * Limit applied to the channelName inferred from the asset id.
   */
  private static final int CHANNEL_NAME_MAX_LENGTH = 32;

  @NonNull
  private JSONObject getChannelInfo() {
    JSONObject channelInfo = new JSONObject();
    try {
      putAll(channelInfo, this.channelInfo);
      String channelName = "";
      if (currentMetaData != null) {
        channelName = maybeTruncateString(currentMetaData.assetId, CHANNEL_NAME_MAX_LENGTH);
      }
      putIfAbsent(channelInfo, KEY_CHANNEL_NAME, channelName);
      putIfAbsent(channelInfo, KEY_MEDIA_URL, getMediaUrl());
    } catch(JSONException e) {
      Log.e(TAG, "Error while creating channel info: " + e.getMessage(), e);
    }
    Log.d(TAG, "Channel info: " + channelInfo);
    return channelInfo;
  }

  @NonNull
  private JSONObject getContentMetadata() {
    JSONObject contentMetadata = buildContentMetadata();
    Log.d(TAG, "Content metadata: " + contentMetadata);
    return contentMetadata;
  }

  @NonNull
  private JSONObject buildContentMetadata() {
    JSONObject contentMetadata = new JSONObject();
    try {
      putAll(contentMetadata, this.contentMetadata);
      putIfAbsent(contentMetadata, KEY_TYPE, "content");
      putIfAbsent(contentMetadata, KEY_MEDIA_URL, getMediaUrl());
      AnalyticsMetaData metaData = currentMetaData;
      if (metaData != null) {
        putIfAbsent(contentMetadata, KEY_ASSET_ID, metaData.assetId);
        putContentLengthIfAbsent(contentMetadata, metaData);
        putIfAbsent(contentMetadata, KEY_IS_LIVE_STATION, metaData.live ? "y" : "n");
        putIfAbsent(contentMetadata, KEY_PLAYBACK_START_TIME, getPlaybackStartTime(metaData.live));
      }
    } catch (JSONException e) {
      Log.e(TAG, "Error while creating content metadata: " + e.getMessage(), e);
    }
    return contentMetadata;
  }

  @NonNull
  private String getMediaUrl() {
    if (channelInfo.has(KEY_MEDIA_URL)) {
      // Prefer explicit Channel info media URL
      return channelInfo.optString(KEY_MEDIA_URL);
    }
    String contentUrl = null;
    if (currentItem != null) {
      contentUrl = currentItem.contentUrl;
    } else if (playerController != null) {
      contentUrl = playerController.getPath();
    }
    return contentUrl != null ? contentUrl : "";
  }

  /**
   * Order: metadata duration if positive, 0 for live, controller duration if positive, else 0;
   * e.g. no metadata duration and a 90 000 000 µs player duration gives TimeUtils.us2s of that
   * value. The value is stored as a string.
   */
  private void putContentLengthIfAbsent(@NonNull JSONObject contentMetadata, @NonNull AnalyticsMetaData metaData) throws JSONException {
    if (contentMetadata.has(KEY_LENGTH)) {
      return;
    }
    long durationSeconds;
    if (metaData.durationSeconds > 0) {
      durationSeconds = metaData.durationSeconds;
    } else  if (metaData.live) {
      durationSeconds = LIVE_LENGTH_SECONDS;
    } else  if (playerController != null && playerController.getDuration() > 0) {
      durationSeconds = TimeUtils.us2s(playerController.getDuration());
      Log.d(TAG, "Reporting content length for non-live content as " + StringUtils.stringForTime(durationSeconds));
    } else {
      // Unknown length is reported as 0
      durationSeconds = LIVE_LENGTH_SECONDS;
    }
    contentMetadata.put(KEY_LENGTH, String.valueOf(durationSeconds));
  }

  /**
   * @param live is it live?
   * @return an empty string if not live, the Unix timestamp otherwise
   */
  @Nullable
  private String getPlaybackStartTime(boolean live) {
   if (!live) {
     return "";
   }
   if (playbackStartTime == null) {
     Long broadcast = getBroadcastTimeSeconds();
     if (broadcast != null) {
       playbackStartTime = String.valueOf(broadcast);
     }
   }
    return playbackStartTime;
  }

  @NonNull
  private JSONObject getAdMetadata(@NonNull Ad ad) {
    JSONObject adMetadata = new JSONObject();
    try {
      putAll(adMetadata, this.adMetadata);
      if (playerController != null) {
        AdClientInterface.Listener adClient = playerController.getAdClientInterface().getClientListener();
        if (adClient != null) {
          Bundle metadata = adClient.onGetMetadata(ad);
          putAll(adMetadata, DataUtils.bundleToJSON(metadata));
        }
      }

      putIfAbsent(adMetadata, KEY_TYPE, getAdType(ad.position));
      putIfAbsent(adMetadata, KEY_ASSET_ID, ad.id);
      putIfAbsent(adMetadata, KEY_TITLE, ad.title);
      // Ad duration is converted from milliseconds to seconds by TimeUtils.ms2s.
      putIfAbsent(adMetadata, KEY_LENGTH, String.valueOf(TimeUtils.ms2s(ad.durationMs)));

      // Content metadata fields that are copied as-is to the ad metadata
      JSONObject contentMetadata = buildContentMetadata();

      for (String field : CONTENT_KEYS_FOR_ADS) {
        // optString with a null fallback yields null for missing keys, which putIfAbsent skips.
        putIfAbsent(adMetadata, field, contentMetadata.optString(field, null));
      }
    } catch(JSONException e) {
      Log.e(TAG, "Error while creating ad metadata: " + e.getMessage(), e);
    }

    Log.d(TAG, "Ad metadata: " + adMetadata);
    return adMetadata;
  }

  @Nullable
  private static String maybeTruncateString(@Nullable String string, int maxLength) {
    // Null passes through unchanged; strings at or under the limit are returned as they are.
    return string != null && string.length() > maxLength ? string.substring(0, maxLength) : string;
  }

  @NonNull
  private static String getAdType(int position) {
    switch (position) {
      case 0: return "preroll";
      case 1: return "midroll";
      case 2: return "postroll";
      default:
        return "ad";
    }
  }

  /**
   * Overwrites keys already in target; numbers and booleans become strings, e.g. 30 becomes "30"
   * and true becomes "true", while other values are copied as they are.
   */
  private static void putAll(@NonNull JSONObject target, @NonNull JSONObject source) throws JSONException {
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = source.get(key);
      if (value instanceof Number || value instanceof Boolean) {
        // Numbers and booleans are reported as strings
        value = String.valueOf(value);
      }
      target.put(key, value);
    }
  }

  /**
   * Never replaces an existing key and never stores null, so earlier layers win.
   */
  private static void putIfAbsent(@NonNull JSONObject target, @NonNull String key, @Nullable String value) throws JSONException {
    if (value == null) {
      return;
    }
    if (target.has(key)) {
      return;
    }
    target.put(key, value);
  }

  @Nullable
  @Override
  public AppSdk getAppSdk() {
    // Null before the wrapper is created or after terminate has closed it.
    return appSdk != null ? appSdk.getAppSdk() : null;
  }
}
