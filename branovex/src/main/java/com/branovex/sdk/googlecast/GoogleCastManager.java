/*
 * Turns a local playback setup into a Cast load request, and maps the receiver's track state back
 * into local player models. The PlayerController overload of startCasting packs the URL, content
 * type, DRM configuration, preferred languages, position, duration, live flag and sideloaded
 * subtitles into a Bundle. It then passes that Bundle to the Bundle overload, which builds the
 * MediaInfo and a JSON custom-data object and loads them on the current session.
 * getCurrentPlayerState reads the remote tracks into a RemotePlayerState. Each select method takes
 * such a snapshot, changes one slot of a three-slot track-id array, and sends the non-negative ids
 * back as the active tracks.
 */
package com.branovex.sdk.googlecast;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.PlayerModel;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts playback on a Google Cast receiver based on the local playback configuration and
 * reads back the remote player state so the local player can display the available options.
 */
public final class GoogleCastManager {
    private static final String TAG = "GoogleCastManager";
    /**
     * Public so that callers building their own Bundle for the Bundle overload can supply duration
     * and live values. When either key is absent, the load request gets -1 for that field.
     */
    public static final String INTENT_STREAM_DURATION = "INTENT_STREAM_DURATION";
    public static final String INTENT_STREAM_LIVE = "INTENT_STREAM_LIVE";
    /**
     * These are slot positions in the three-element id array built by currentIdsFromPlayerState.
     * Each select method overwrites one slot, and -1 in a slot means nothing is selected for that
     * kind.
     */
    private static final int VIDEO_TRACK_IDX = 0;
    private static final int AUDIO_TRACK_IDX = 1;
    private static final int SUBTITLE_TRACK_IDX = 2;

    /**
     * Optional hook shared by all calls. When set, it receives every request's Bundle and receiver
     * JSON right after the JSON is built.
     */
    @Nullable
    private static GoogleCastManager.CastInfoProvider castInfoProvider;

    /**
     * All members are static, so no instance is ever created.
     */
    private GoogleCastManager() {
    }

    /**
     * Replaces any earlier provider, and passing null stops the callback.
     */
    public static void setCastInfoProvider(@Nullable GoogleCastManager.CastInfoProvider provider) {
        castInfoProvider = provider;
    }

    /**
     * Starts playback on connected cast device using your local playback configuration
     * @param playerController Your local playback controller
     * @param sessionManager Google cast sessionmanager
     * @param metadata Media metadata
     */
    public static void startCasting(@NonNull PlayerController playerController, @NonNull SessionManager sessionManager, @Nullable MediaMetadata metadata) {
        // Build bundle based on configuration used for local playback
        Bundle b = new Bundle();
        // The Bundle overload aborts when this value is null, so a controller without a path casts
        // nothing.
        b.putString("INTENT_URL", playerController.getPath());
        PlayerConfig playbackState = playerController.getPlayerConfig();
        // Without a PlayerConfig there is no content type or DRM data, so the method returns
        // before casting and local playback is not paused.
        if (playbackState == null) {
            Log.e(TAG, "No playback state found, unable to start session");
            return;
        }
        b.putInt("INTENT_CONTENT_TYPE", playbackState.contentType);
        // This may be null, in which case the Bundle overload sends drmProtected as false.
        b.putParcelable("INTENT_DRM_CONFIGURATION", playbackState.drmConfiguration);
        AudioTrack audioTrack = playerController.getAudioTrack();
        // Only a track that has a language becomes a preference; otherwise the receiver config
        // omits the key.
        if (audioTrack != null && audioTrack.getLanguage() != null) {
            b.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", audioTrack.getLanguage());
        }
        SubtitleTrack subtitle = playerController.getSubtitleTrack();
        if (subtitle != null && subtitle.getLanguage() != null) {
            b.putString("INTENT_PREFERRED_TEXT_LANGUAGE", subtitle.getLanguage());
        }
        // Position, duration and live flag are always written here, so calls from this method
        // never hit the Bundle overload's -1 fallbacks for stream type or duration.
        b.putLong("INTENT_POSITION_TO_PLAY", playerController.getPosition());
        b.putLong(INTENT_STREAM_DURATION, playerController.getDuration());
        b.putBoolean(INTENT_STREAM_LIVE, playerController.isLive());

        ArrayList<Bundle> subtitles = new ArrayList<>();
        for (SubtitleTrack track : playerController.getSubtitleTracks()) {
            // Only sideloaded tracks with a URL are forwarded, and their order here becomes the
            // Cast track ids 0, 1, 2 assigned in the Bundle overload.
            if (track.getSideloaded() && track.getUrl() != null) {
                Bundle subtitleBundle = new Bundle();
                subtitleBundle.putString("INTENT_SUBTITLE_NAME", track.getLabel());
                subtitleBundle.putString("INTENT_SUBTITLE_LANGUAGE", track.getLanguage());
                subtitleBundle.putString("INTENT_SUBTITLE_MIME_TYPE", track.getMimeType());
                subtitleBundle.putString("INTENT_SUBTITLE_URL", track.getUrl());
                subtitles.add(subtitleBundle);
            }
        }
        // The list is always present, possibly empty. Local playback is paused after the inner
        // call returns, even when that call gave up for lack of a session.
        b.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subtitles);

        // Start the actual cast
        startCasting(b, sessionManager, metadata);

        // Pause local playback
        playerController.pause();
    }

    /**
     * This overload can be called directly with a hand-built Bundle that uses the same keys. It
     * returns without casting when the Bundle or its URL is null, and also when no cast session is
     * current. In that last case the custom data has already been built and the provider callback
     * has already run.
     */
    public static void startCasting(@Nullable Bundle b, @NonNull SessionManager sessionManager, @Nullable MediaMetadata metadata) {
        // Generate MediaInfo from bundle
        String url = b != null ? b.getString("INTENT_URL", null) : null;
        if (url == null) {
            Log.e(TAG, "Url is null. Cannot start casting.");
            return;
        }
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(url);
        JSonObjectBuilder receiverConfigBuilder = new JSonObjectBuilder();

        // Set mime type based on our content type
        int constantType = b.getInt("INTENT_CONTENT_TYPE", -1);
        // -1 marks a missing content type, so guessFormat gets a chance to work it out from the
        // URL. If guessFormat also yields -1, the switch falls through to video/mp4. Example: no
        // stored type, and a URL that guessFormat maps to 1, gives application/x-mpegurl.
        if (constantType == -1) {
            constantType = PlayerConfig.guessFormat(url);
        }
        switch (constantType) {
            case 0:
                mediaInfoBuilder.setContentType("application/dash+xml");
                break;
            case 1:
                mediaInfoBuilder.setContentType("application/x-mpegurl");
                break;
            case 2:
                mediaInfoBuilder.setContentType("application/vnd.ms-sstr+xml");
                break;
            case -1:
            case 3:
                mediaInfoBuilder.setContentType("video/mp4");
                break;
            // Any other value sets no content type on the builder.
            default:
                break;
        }

        // This stays false unless a supported DRM block is written, so an unsupported DRM kind
        // still loads but is reported to the receiver as unprotected.
        boolean isDrm = false;

        // Check if we have some drm configuration
        DrmConfiguration drmConfiguration = b.getParcelable("INTENT_DRM_CONFIGURATION");
        if (drmConfiguration != null) {
            // Pass all the drm configuration data to receiver
            if (drmConfiguration instanceof DrmTodayConfiguration) {
                Log.d(TAG, "Detected DrmToday configuration");
                DrmTodayConfiguration drmTodayConfiguration = (DrmTodayConfiguration) drmConfiguration;
                // add inserts the child JSONObject into the parent straight away, so the puts that
                // follow land inside the drmtoday object.
                JSonObjectBuilder drmToday = receiverConfigBuilder.add("drmtoday");
                drmToday.put("userId", drmTodayConfiguration.userId);
                drmToday.put("sessionId", drmTodayConfiguration.sessionId);
                drmToday.put("merchant", drmTodayConfiguration.merchant);
                // PRODUCTION is chosen only on an exact string match of the licence URL with the
                // literal. Any other URL, even one that differs only by a trailing slash, gives
                // STAGING.
                drmToday.put("environment", drmConfiguration.url.equals("https://lic.drmtoday.com") ? "PRODUCTION" : "STAGING");
                // The String put already skips nulls; these checks also skip empty strings, so an
                // empty assetId, variantId or authToken is left out.
                if (drmTodayConfiguration.assetId != null && !drmTodayConfiguration.assetId.isEmpty()) {
                    drmToday.put("assetId", drmTodayConfiguration.assetId);
                }

                if (drmTodayConfiguration.variantId != null && !drmTodayConfiguration.variantId.isEmpty()) {
                    drmToday.put("variantId", drmTodayConfiguration.variantId);
                }
                if (drmTodayConfiguration.authToken != null && !drmTodayConfiguration.authToken.isEmpty()) {
                    drmToday.put("authToken", drmTodayConfiguration.authToken);
                }
                isDrm = true;
            } else {
                Log.d(TAG, "Detected non-DrmToday configuration");
                String drmKey = null;
                // Only Widevine and Playready map to a key-system name. Other DRM types are
                // logged, and no drm object is added.
                switch (drmConfiguration.drm) {

                    case Widevine:
                        drmKey = "com.widevine.alpha";
                        break;
                    case Playready:
                        drmKey = "com.microsoft.playready";
                        break;
                    default:
                        Log.w(TAG, "Cast only supports Widevine or Playready DRMs");
                        break;
                }
                if (drmKey != null) {
                    JSonObjectBuilder drmObject = receiverConfigBuilder.add("drm");
                    // The receiver gets a single entry mapping the key-system name to the licence
                    // URL, for example drm: {com.widevine.alpha: licence url}.
                    drmObject.put(drmKey, drmConfiguration.url);
                    isDrm = true;
                }
            }
        }

        // Written on every request, true or false, so the key is always present in the receiver
        // config.
        receiverConfigBuilder.put("drmProtected", isDrm);

        // Set preferred tracks
        String preferredAudioLanguage = b.getString("INTENT_PREFERRED_AUDIO_LANGUAGE", null);
        if (preferredAudioLanguage != null) {
            receiverConfigBuilder.put("preferredAudioLanguage", preferredAudioLanguage);
        }

        String preferredSubtitleLanguage = b.getString("INTENT_PREFERRED_TEXT_LANGUAGE", null);
        if (preferredSubtitleLanguage != null) {
            receiverConfigBuilder.put("preferredTextLanguage", preferredSubtitleLanguage);
        }

        // Check if we have ads, and if so if we can pass the IMA tag URL data
        Bundle advertsData = b.getBundle("INTENT_ADVERTS_DATA");
        // Ad data is only read here. The PlayerController overload never sets it, so it can arrive
        // only through a hand-built Bundle.
        if (advertsData != null) {
            // The provider name is compared case-insensitively, and calling equalsIgnoreCase on
            // the literal also handles a missing name without an exception.
            if ("IMA".equalsIgnoreCase(advertsData.getString("KEY_PROVIDER_NAME"))) {
                // If we have an IMA adverts provider, pass the adtag to the receiver through the cast extension
                String adTagUrl = advertsData.getString("KEY_TAG_URL");
                if (adTagUrl != null) {
                    // The nested objects give the path chromecast.clpp_ima, holding a fixed id and
                    // the tag URL. Without a tag URL, nothing ad-related is sent.
                    JSonObjectBuilder cc = receiverConfigBuilder.add("chromecast");
                    JSonObjectBuilder objectBuilder = cc.add("clpp_ima");
                    objectBuilder.put("id", "vid");
                    objectBuilder.put("adTagUrl", adTagUrl);
                }
            }
        }

        // Prepare subtitle tracks
        ArrayList<Bundle> subtitles = b.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
        ArrayList<MediaTrack> mediaTracks = new ArrayList<>();
        if (subtitles != null) {
            // Ids restart at 0 for each request and follow list order, so the first sideloaded
            // subtitle becomes Cast track 0. getCurrentPlayerState later reads these ids back as
            // strings.
            int subtitleIndex = 0;
            for (Bundle subtitleBundle : subtitles) {
                // Fill media track
                MediaTrack.Builder trackBuilder = new MediaTrack.Builder(subtitleIndex, MediaTrack.TYPE_TEXT);
                trackBuilder.setName(subtitleBundle.getString("INTENT_SUBTITLE_NAME"));
                trackBuilder.setLanguage(subtitleBundle.getString("INTENT_SUBTITLE_LANGUAGE"));
                trackBuilder.setContentType(subtitleBundle.getString("INTENT_SUBTITLE_MIME_TYPE"));
                trackBuilder.setContentId(subtitleBundle.getString("INTENT_SUBTITLE_URL"));
                mediaTracks.add(trackBuilder.build());
                subtitleIndex++;
            }
        }

        // Generate the custom data
        JSONObject receiverConfiguration = receiverConfigBuilder.build();

        // Called before the session check, so the hook sees the request even when no session
        // exists and nothing gets loaded.
        if (castInfoProvider != null) {
            castInfoProvider.onSendCastRequest(b, receiverConfiguration);
        }

        Log.i(TAG, "Receiver config: " + receiverConfiguration.toString());

        // Now the metadata
        if (metadata == null) {
            // A generic metadata object is used when the caller passes none.
            metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        }

        // -1 is passed through unchanged when the Bundle lacks the live flag.
        int streamType = -1;
        if (b.containsKey(INTENT_STREAM_LIVE)) {
            streamType = b.getBoolean(INTENT_STREAM_LIVE) ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        }

        long streamDuration = -1;
        if (b.containsKey(INTENT_STREAM_DURATION)) {
            // Integer division truncates, so a stored value of 90500 becomes 90.
            streamDuration = b.getLong(INTENT_STREAM_DURATION) / 1000;
        }

        // Build the media info
        MediaInfo mediaInfo = mediaInfoBuilder
                .setStreamType(streamType)
                .setStreamDuration(streamDuration)
                .setMetadata(metadata)
                .setMediaTracks(mediaTracks)
                .setCustomData(receiverConfiguration)
                .build();

        // The session is looked up only after the MediaInfo is built; without a session, that work
        // is discarded.
        CastSession castSession = sessionManager.getCurrentCastSession();
        if (castSession == null) {
            Log.e(TAG, "No ongoing cast session!");
            return;
        }
        // Start the actual casting
        long position = b.getLong("INTENT_POSITION_TO_PLAY", 0);
        RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        boolean autoPlay = true;
        // With autoPlay set to true, playback starts on the receiver at that position.
        remoteMediaClient.load(mediaInfo, autoPlay, position / 1000);
    }

    /**
     * Returns null when no session is current, so callers must check the result before passing it
     * to the select methods, which require a non-null state. The model is rebuilt from the
     * receiver's MediaInfo on every call.
     */
    public static RemotePlayerState getCurrentPlayerState(SessionManager sessionManager) {
        if (sessionManager.getCurrentCastSession() == null) {
            Log.e(TAG, "No ongoing cast session!");
            return null;
        }
        // Gather list of player tracks
        RemoteMediaClient remoteMediaClient = sessionManager.getCurrentCastSession().getRemoteMediaClient();
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        PlayerModel playerModel = new PlayerModel();
        // When the receiver reports no MediaInfo or no track list, the model gets no tracks at
        // all, not even an empty video track.
        if (mediaInfo != null) {
            if (mediaInfo.getMediaTracks() != null) {
                int numberOfTracks = mediaInfo.getMediaTracks().size();
                Log.d(TAG, "Number of remote tracks: " + numberOfTracks);

                // All video media tracks are gathered as qualities of this single VideoTrack,
                // which is added to the model once after the loop.
                VideoTrack videoTrack = new VideoTrack();

                for (MediaTrack mediaTrack : mediaInfo.getMediaTracks()) {
                    if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO) {
                        // Audio and text ids are stored as decimal strings of the Cast track id,
                        // and the select methods parse them back into longs.
                        AudioTrack audioTrack = new AudioTrack(1);
                        audioTrack.setLanguage(mediaTrack.getLanguage());
                        audioTrack.setName(mediaTrack.getName());
                        audioTrack.setMimeType(mediaTrack.getContentType());
                        audioTrack.setId(Long.toString(mediaTrack.getId()));
                        playerModel.addAudioTrack(audioTrack);
                    } else if (mediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                        SubtitleTrack subtitleTrack = new SubtitleTrack();
                        subtitleTrack.setLanguage(mediaTrack.getLanguage());
                        subtitleTrack.setName(mediaTrack.getName());
                        subtitleTrack.setMimeType(mediaTrack.getContentType());
                        subtitleTrack.setId(Long.toString(mediaTrack.getId()));
                        playerModel.addSubtitleTrack(subtitleTrack);
                    } else if (mediaTrack.getType() == MediaTrack.TYPE_VIDEO) {
                        // Reconstruct custom video track data
                        JSONObject customData = mediaTrack.getCustomData();
                        Log.v(TAG, "Custom video track: " + customData);
                        try {
                            int bandwidth = customData.getInt("bandwidth");
                            VideoTrackQuality videoQuality = new VideoTrackQuality(bandwidth);
                            videoQuality.setWidth(customData.getInt("width"));
                            videoQuality.setHeight(customData.getInt("height"));
                            // The Cast track id is kept, cast to int, as the original index, so it
                            // can be matched against the active ids further down.
                            videoQuality.setOriginalTrackIndex((int) mediaTrack.getId());
                            videoTrack.addQuality(videoQuality);
                        } catch (Exception e) {
                            Log.e(TAG, "Error while reading custom video track: " + e.getMessage(), e);
                        }

                    }
                }

                playerModel.addVideoTrack(videoTrack);
            }
        }

        // Detect currently selected tracks
        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        AudioTrack selectedAudioTrack = null;
        SubtitleTrack selectedTextTrack = null;
        VideoTrack selectedVideoTrack = null;
        if (mediaStatus != null) {
            long[] activeTrackIds = mediaStatus.getActiveTrackIds();
            if (activeTrackIds != null) {
                // Selection defaults to the first video track, and the model's quality is reset to
                // null before matching starts.
                selectedVideoTrack = playerModel.getVideoTrack(0);
                playerModel.setVideoTrackQuality(null);

                // Each active id is checked against every audio, text and quality id, and later
                // matches overwrite earlier ones. If the array holds two audio ids, the last one
                // wins.
                for (long activeTrackId : activeTrackIds) {
                    // Check if we have a selected audio track
                    String id = Long.toString(activeTrackId);
                    for (AudioTrack audioTrack : playerModel.getAudioTracks()) {
                        if (audioTrack.getId() != null && audioTrack.getId().equals(id)) {
                            selectedAudioTrack = audioTrack;
                        }
                    }

                    // Check if we have a selected text track
                    for (SubtitleTrack textTrack : playerModel.getSubtitleTracks()) {
                        if (textTrack.getId() != null && textTrack.getId().equals(id)) {
                            selectedTextTrack = textTrack;
                        }
                    }

                    // Check if we have a selected video quality
                    for (VideoTrack videoTrack : playerModel.getVideoTracks()) {
                        for (VideoTrackQuality quality : videoTrack.getQualities()) {
                            // Qualities are matched on the numeric id directly, while audio and
                            // text tracks are matched on its string form.
                            if (quality.getOriginalTrackIndex() == activeTrackId) {
                                selectedVideoTrack = videoTrack;
                                playerModel.setVideoTrackQuality(quality);
                            }
                        }
                    }
                }
            }
        }
        // The selected quality is read back from the model after the loop's setVideoTrackQuality
        // calls.
        return new RemotePlayerState(playerModel, selectedAudioTrack, selectedTextTrack, selectedVideoTrack, playerModel.getCurrentVideoQuality());
    }

    /**
     * Passing null deselects video by writing -1, which setTracks then drops. Example: current
     * slots [5, 3, -1] with quality 7 become [7, 3, -1], and the receiver gets [7, 3].
     */
    public static void selectVideoQuality(@NonNull SessionManager sessionManager, @NonNull RemotePlayerState playerState, @Nullable VideoTrackQuality videoTrackQuality) {
        long[] currentTracks = currentIdsFromPlayerState(playerState);
        long newVideoQualityId = videoTrackQuality != null ? (long) videoTrackQuality.getOriginalTrackIndex() : (long) -1;
        currentTracks[VIDEO_TRACK_IDX] = newVideoQualityId;
        setTracks(sessionManager, currentTracks);
    }

    public static void selectAudioTrack(@NonNull SessionManager sessionManager, @NonNull RemotePlayerState playerState, @NonNull AudioTrack audioTrack) {
        long[] currentTracks = currentIdsFromPlayerState(playerState);
        // Long.parseLong throws on a non-numeric id. Ids built by getCurrentPlayerState are
        // numeric strings.
        long newAudioTrackId = Long.parseLong(audioTrack.getId());
        currentTracks[AUDIO_TRACK_IDX] = newAudioTrackId;
        setTracks(sessionManager, currentTracks);
    }

    /**
     * Null turns subtitles off: the slot becomes -1 and is left out of the active list.
     */
    public static void selectSubtitleTrack(@NonNull SessionManager sessionManager, @NonNull RemotePlayerState playerState, @Nullable SubtitleTrack subtitleTrack) {
        long[] activeTrackIds = currentIdsFromPlayerState(playerState);
        long newSubtitleTrackId = subtitleTrack != null ? Long.parseLong(subtitleTrack.getId()) : (long) -1;
        activeTrackIds[SUBTITLE_TRACK_IDX] = newSubtitleTrackId;
        setTracks(sessionManager, activeTrackIds);

    }

    /**
     * Applies the style without setting a font family.
     */
    public static void setSubtitleStyle(@NonNull SessionManager sessionManager, @NonNull SubtitlesStyle subtitlesStyle) {
        setSubtitleStyle(sessionManager, subtitlesStyle, null);
    }

    /**
     * Only logs and returns when there is no session or remote client. Style fields are copied
     * from SubtitlesStyle as they are, the font style comes from the typeface's style value, and
     * an empty fontFamily is treated like null.
     */
    public static void setSubtitleStyle(@NonNull SessionManager sessionManager, @NonNull SubtitlesStyle subtitlesStyle, @Nullable String fontFamily) {
        CastSession currentCastSession = sessionManager.getCurrentCastSession();
        if (currentCastSession == null) {
            Log.w(TAG, "No current cast session.");
            return;
        }
        RemoteMediaClient rmc = currentCastSession.getRemoteMediaClient();
        if (rmc == null) {
            Log.w(TAG, "RemoteMediaClient is null.");
            return;
        }
        final TextTrackStyle tts = new TextTrackStyle();
        tts.setBackgroundColor(subtitlesStyle.backgroundColor);
        tts.setEdgeColor(subtitlesStyle.edgeColor);
        tts.setEdgeType(subtitlesStyle.edgeType);
        tts.setFontScale(subtitlesStyle.fontScale);
        tts.setFontStyle(subtitlesStyle.typeface.getStyle());
        tts.setForegroundColor(subtitlesStyle.foregroundColor);
        tts.setWindowColor(subtitlesStyle.windowColor);
        if (fontFamily != null && fontFamily.length() > 0) {
            tts.setFontFamily(fontFamily);
        }
        rmc.setTextTrackStyle(tts);
    }

    /**
     * Rebuilds the three-slot id array from a snapshot, using -1 for each missing selection so
     * that setTracks skips it. Audio and subtitle ids are parsed with Integer.parseInt and widened
     * to long.
     */
    private static long[] currentIdsFromPlayerState(@NonNull RemotePlayerState playerState) {
        AudioTrack audioTrack = playerState.getAudioTrack();
        long audioId = audioTrack != null ? Integer.parseInt(audioTrack.getId()) : (long) -1;
        VideoTrackQuality videoTrackQuality = playerState.getVideoQuality();
        long videoQuality = videoTrackQuality != null ? (long) videoTrackQuality.getOriginalTrackIndex() : (long) -1;
        SubtitleTrack subtitleTrack = playerState.getSubtitleTrack();
        long subtitleid = subtitleTrack != null ? Integer.parseInt(subtitleTrack.getId()) : (long) -1;

        long[] currentTracks = new long[3];
        currentTracks[VIDEO_TRACK_IDX] = videoQuality;
        currentTracks[AUDIO_TRACK_IDX] = audioId;
        currentTracks[SUBTITLE_TRACK_IDX] = subtitleid;
        return currentTracks;
    }


    /**
     * Drops negative slots and sends the remaining ids in slot order: video, audio, subtitle. If
     * every slot is -1, an empty array is sent.
     */
    private static void setTracks(@NonNull SessionManager sessionManager, long[] currentTracks) {
        CastSession castSession = sessionManager.getCurrentCastSession();
        RemoteMediaClient mediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        if (mediaClient != null) {
            List<Long> activeCurrently = new ArrayList<>();
            for (long currentTrack : currentTracks) {
                if (currentTrack >= 0) {
                    activeCurrently.add(currentTrack);
                }
            }

            // Convert back to long[]
            long[] tracksActive = new long[activeCurrently.size()];
            for (int i = 0; i < activeCurrently.size(); i++) {
                tracksActive[i] = activeCurrently.get(i);
            }
            mediaClient.setActiveMediaTracks(tracksActive);
        } else {
            Log.e(TAG, "Cannot set tracks, RemoteMediaClient is null");
        }
    }

    /**
     * Helper class to build JSON structures
     */
    private static class JSonObjectBuilder {
        /**
         * Target of the put calls; add inserts each child's root into it.
         */
        JSONObject root;
        /**
         * Null for the top-level builder. get returns it so that callers can climb back to the
         * parent.
         */
        private final JSonObjectBuilder parent;

        public JSonObjectBuilder() {
            root = new JSONObject();
            parent = null;
        }

        public JSonObjectBuilder(JSonObjectBuilder parent) {
            root = new JSONObject();
            this.parent = parent;
        }

        /**
         * Null names or values are skipped silently, so optional fields can be passed without
         * checks.
         */
        JSonObjectBuilder put(String name, String value) {
            if (name == null || value == null) {
                return this;
            }
            try {
                root.put(name, value);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to add json value " + name + ": " + value);
            }
            return this;
        }

        /**
         * Unlike the other put methods, this one passes JSONException on to the caller.
         */
        JSonObjectBuilder put(String name, long value) throws JSONException {
            if (name == null) {
                return this;
            }
            root.put(name, value);
            return this;
        }

        JSonObjectBuilder put(String name, boolean value) {
            if (name == null) {
                return this;
            }
            try {
                root.put(name, value);
            } catch (JSONException e) {
                Log.e(TAG, "Unable to add json value " + name + ": " + value);
            }
            return this;
        }

        /**
         * Returns the child, not this builder, so further puts go into the nested object. Calling
         * add twice with the same name replaces the earlier child.
         */
        JSonObjectBuilder add(String childObjectName) {
            JSonObjectBuilder child = new JSonObjectBuilder(this);
            try {
                this.root.put(childObjectName, child.build());
            } catch (JSONException e) {
                Log.e(TAG, "Unable to add JSON child " + childObjectName);
            }
            return child;
        }

        JSonObjectBuilder get() {
            return parent;
        }

        /**
         * Returns the live root, so later puts through this builder or its children still show up
         * in the returned object.
         */
        JSONObject build() {
            return root;
        }
    }


    /**
     * Receives each request's Bundle together with the same JSONObject that is then set as the
     * MediaInfo custom data.
     */
    public interface CastInfoProvider {
        void onSendCastRequest(@NonNull final Bundle b, @NonNull final JSONObject receiverConfig);
    }
}
