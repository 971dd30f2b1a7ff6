/*
 * Holds a fixed set of playback options and converts them between three forms: the nested Builder,
 * an Android Bundle and a Parcel. A Builder starts from defaults, from a Bundle through
 * fromBundle, or from an existing config through fromConfig. Setters then adjust it, and get()
 * checks the audio focus and preload mode, guesses a missing content type from the URL, and calls
 * the protected constructor. That constructor copies every field, wraps both lists as
 * unmodifiable, replaces a null metadata configuration with the default, and turns off a decoder
 * fallback whenever a preferred decoder of that kind was named. save writes the fields under
 * string keys that fromBundle reads back, and writeToParcel must write in exactly the order the
 * Parcel constructor reads.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.adverts.AdSchedule;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.audiofocus.AudioFocusMode;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Util;
import com.branovex.utils.Validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds all configuration options of the player.
 * <p>
 * Instances of this class should be built using the {@link Builder} class.
 */
public class PlayerConfig implements Parcelable {
    /**
     * Bundle key used by both save and fromBundle for configurationUrl. Changing the string means
     * bundles written by save under the old key no longer restore this value, because fromBundle
     * quietly falls back to the builder's current value when a key is absent.
     */
    public static final String INTENT_CONFIGURATION_URL = "INTENT_CONFIGURATION_URL";

    /**
     * Bundle key for id. It is written by save and read by fromBundle, which falls back to the
     * builder's existing id when the key is missing.
     */
    public static final String INTENT_CONFIGURATION_ID = "INTENT_CONFIGURATION_ID";
    /**
     * Bundle key for the live flag. It is read and written as a Boolean; any other stored type
     * makes fromBundle throw IllegalArgumentException.
     */
    public static final String INTENT_LIVE = "INTENT_LIVE";
    /**
     * Bundle key for the threesixty flag. It is stored as a Boolean and handled exactly like
     * INTENT_LIVE.
     */
    public static final String INTENT_THREESIXTY = "INTENT_THREESIXTY";
    /**
     * Bundle key for the application metaData Bundle. fromBundle copies its entries into a new
     * Bundle instead of keeping the one it was given, and yields an empty Bundle when the key is
     * missing.
     */
    public static final String INTENT_METADATA = "INTENT_METADATA";
    /**
     * Bundle key for an ArrayList of preferred {@link MediaCodecInfo} entries.
     */
    public static final String INTENT_PREFERRED_CODEC_INFOS = "INTENT_PREFERRED_CODEC_INFOS";

    // Default constants
    static final int DEFAULT_VIDEO_TRACK_GROUP_INDEX = -2;
    /**
     * Starting analytics session type for every new Builder. It stays in effect until
     * analyticsSessionType() or a bundle entry replaces it.
     */
    static final int DEFAULT_ANALYTICS_TYPE = 0;
    /**
     * Log tag shared by every warning here: disabled decoder fallback, a missing last path
     * segment, an unguessable format, and a null URL accepted because of an ad request.
     */
    private static final String TAG = "PlayerConfig";
    /**
     * Must match the whole lowercased hint, which has to end in manifest( followed by format=, a
     * run from the bracketed character class, and a closing parenthesis. guessFormat consults it
     * only after every plain suffix and prefix test has failed.
     */
    private static final Pattern AZURE_URL_PATTERN = Pattern.compile(".*manifest\\(format=([a-zA-z0-9-]+)\\)");


    // Attributes

    /**
     * Position to start from in MICROSECONDS!
     */
    public final long positionUs;
    /**
     * Clip start position.
     */
    public final long clippingStartUs;
    /**
     * Clip end position.
     */
    public final long clippingEndUs;
    /**
     * Subtitle track group index.
     */
    public final int subtitlesTrackGroupIndex;
    /**
     * Subtitles track index.
     */
    public final int subtitlesTrackIndex;
    /**
     * Audio track group index.
     */
    public final int audioTrackGroupIndex;
    /**
     * Audio track index.
     */
    public final int audioTrackIndex;
    /**
     * Audio volume to be set at start.
     */
    public final float volume;
    /**
     * Pause playback if HDMI is disconnected and resume playback when HDMI is connected.
     */
    public final boolean pauseOnHdmiDisconnected;
    /**
     * Video track group index.
     */
    public final int videoTrackGroupIndex;
    /**
     * ABR configuration.
     */
    @Nullable
    public final AbrConfiguration abrConfiguration;
    /**
     * Buffer configuration.
     */
    @Nullable
    public final BufferConfiguration bufferConfiguration;
    /**
     * Live configuration.
     */
    @Nullable
    public final LiveConfiguration liveConfiguration;
    /**
     * Network configuration.
     */
    @NonNull
    public final NetworkConfiguration networkConfiguration;
    /**
     * Trickplay configuration.
     */
    @NonNull
    public final TrickplayConfiguration trickplayConfiguration;
    /**
     * Enables trick play mode.
     */
    public final boolean enableTrickplayMode;
    /**
     * Enables dash event for interstitials callback.
     */
    public final boolean enableDashEventCallback;
    /**
     * Whether or not to merge all available video tracks into a single selectable/un-selectable group in the player's API.
     */
    public final boolean mergeVideoTracks;
    /**
     * Whether or not to enable a workaround for live streaming scenario where every video
     * frame is also a sync frame.
     */
    public final boolean enableWorkaroundEveryVideoFrameIsSyncFrame;
    /**
     * Clipping media timeline on period boundaries.
     */
    public final boolean clipPeriods;
    /**
     * Force the use of in-stream DRM init data.
     */
    public final boolean forceInStreamDrmInitData;
    /**
     * The video codec filter.
     */
    public final int videoCodecFilter;
    /**
     * The audio codec filter.
     */
    public final int audioCodecFilter;
    /**
     * Video size filter.
     */
    public final Point videoSizeFilter;
    /**
     * Ordered list of preferred MediaCodecInfo's (video / audio). Requesting a decoder of a type
     * disables the decoder fallback for that type.
     */
    @NonNull
    public final List<MediaCodecInfo> preferredCodecInfos;
    /**
     * Download folder.
     */
    @Nullable
    public final String downloadFolder;
    /**
     * Enables tunneling.
     */
    public final boolean enableTunneling;
    /**
     * Enables tunneling without audio.
     */
    public final boolean enableTunnelingWithoutAudio;
    /**
     * Analytics session type.
     */
    public final int analyticsSessionType;
    /**
     * Unique ID for the user.
     */
    @Nullable
    public final String userID;
    /**
     * The ad request.
     */
    @Nullable
    public final AdRequest adRequest;
    /**
     * Enable speed up of ads.
     */
    public final boolean enableAdSpeedUp;
    /**
     * Restore video speed after an ad that uses speedup.
     */
    public final boolean restoreSpeed;
    /**
     * Configuration url.
     */
    @Nullable
    public final String configurationUrl;
    /**
     * Configuration id.
     */
    @NonNull
    public final String id;
    /**
     * Url of the content.
     */
    @NonNull
    public final String contentUrl;
    /**
     * Type of the content to decode
     */
    public final int contentType;
    /**
     * Whether the player should start immediately when a media is prepared.
     */
    public final boolean autoPlay;
    /**
     * Whether the content is a live stream.
     */
    public final boolean live;
    /**
     * Whether the content is a 360 degree video.
     */
    public final boolean threesixty;
    /**
     * Language for subtitles to be selected automatically.
     */
    @Nullable
    public final String preferredTextLanguage;
    /**
     * Language for audio track to be selected automatically.
     */
    @Nullable
    public final String preferredAudioLanguage;
    /**
     * List of {@link SideloadedTrack}
     */
    @NonNull
    public final List<SideloadedTrack> sideloadedTracks;
    /**
     * Application-specific metadata.
     */
    @Nullable
    public final Bundle metaData;
    /**
     * Parameters for content requests.
     */
    @Nullable
    public final Bundle contentParameters;
    /**
     * Parameters for segment requests.
     */
    @Nullable
    public final Bundle segmentParameters;
    /**
     * Content query parameters.
     */
    public final Bundle contentQueryParameters;
    /**
     * Segment query parameters.
     */
    @Nullable
    public final Bundle segmentQueryParameters;
    /**
     * Provides the needed DRM configuration.
     */
    @Nullable
    public final DrmConfiguration drmConfiguration;
    /**
     * Whether to preserve the surface that is rendering the content.
     */
    public final boolean preservePlayerViewSurface;
    /**
     * Preserve certain resources when {@link Player} is disposed.
     */
    public final boolean preservePlayerResources;
    /**
     * Whether to fill the surface with transparent black when the player is being disposed.
     */
    public final boolean pushBlackScreenOnDispose;

    /**
     * Whether to disable using Exoplayer's default system clock and instead use a player-level clock instance.
     */
    public boolean useStandaloneMediaClock;
    /**
     * Whether to loop content playback instead of stopping at the end when the content is finishing.
     */
    public final boolean enableLooping;
    /**
     * Stores metadata information about the media item. This metadata
     * is built by partner and send into sdk directly
     */
    @Nullable
    public AnalyticsMetaData analyticsMetaData;
    /**
     * Audio attributes used to customize the sdk behaviour according to user purposes.
     */
    @Nullable
    public AudioAttributes audioAttributes;
    /**
     * Audio focus strategy used by the player.
     */
    @NonNull
    public final AudioFocusMode audioFocusMode;
    /**
     * Stores information about the used Ad schedule.
     */
    @Nullable
    public AdSchedule adSchedule;
    /**
     * The configuration for the video filter
     */
    @NonNull
    public final VideoFilterConfiguration videoFilterConfiguration;
    /**
     * The configuration for special metadata
     */
    @NonNull
    public final MetadataConfiguration metadataConfiguration;
    /**
     * Defaults to true in the Builder. Like the other flags, it is carried through the Parcel form
     * and compared in equals and hashCode.
     */
    @Nullable
    public final boolean useEth0;

    /**
     * Taken from the builder only after the constructor has looked at preferredCodecInfos. Any
     * entry whose mimeType is exactly "video" forces this to false, even when the builder asked
     * for true.
     */
    public final boolean videoDecoderFallback;
    /**
     * Works the same way as the video flag, but the constructor clears it when a preferred entry
     * has mimeType "audio".
     */
    public final boolean audioDecoderFallback;
    /**
     * Copied from the builder with no adjustment. Preferred codec entries never change it, unlike
     * the video and audio fallback flags.
     */
    public final boolean unsecureDecoderFallback;
    /**
     * Whether to allow chunkless preparation for HLS.
     */
    public final boolean allowHlsChunklessPreparation;
    /**
     * Sub-sample type for subtitles.
     */
    public final int subtitleSubSampleType;
    /**
     * Mode used to control how playlist-backed content is preloaded before playback.
     */
    public final int playlistPreloadMode;

    /**
     * Called by Builder.get() after its checks have passed. Field order matters in only one place:
     * preferredCodecInfos must be assigned before the decoder fallback loop, because the loop
     * scans the final list and not the builder's raw one.
     */
    protected PlayerConfig(@NonNull Builder b) {
        this.positionUs = b.positionUs;
        this.clippingStartUs = b.clippingStartUs;
        this.clippingEndUs = b.clippingEndUs;
        this.subtitlesTrackGroupIndex = b.subtitlesTrackGroupIndex;
        this.subtitlesTrackIndex = b.subtitlesTrackIndex;
        this.audioTrackGroupIndex = b.audioTrackGroupIndex;
        this.audioTrackIndex = b.audioTrackIndex;
        this.volume = b.volume;
        this.pauseOnHdmiDisconnected = b.pauseOnHdmiDisconnected;
        this.videoTrackGroupIndex = b.videoTrackGroupIndex;
        this.abrConfiguration = b.abrConfiguration;
        this.bufferConfiguration = b.bufferConfiguration;
        this.mergeVideoTracks = b.mergeVideoTracks;
        this.enableWorkaroundEveryVideoFrameIsSyncFrame = b.enableWorkaroundEveryVideoFrameIsSyncFrame;
        this.clipPeriods = b.clipPeriods;
        this.forceInStreamDrmInitData = b.forceInStreamDrmInitData;
        this.videoCodecFilter = b.videoCodecFilter;
        this.audioCodecFilter = b.audioCodecFilter;
        this.videoSizeFilter = b.videoSizeFilter;
        // A builder that was never given codec infos holds null, so an empty list is used instead.
        // Wrapping the list in an unmodifiable view stops callers from changing it through this
        // config.
        List<MediaCodecInfo> codecInfos = b.preferredCodecInfos == null ? new ArrayList<>() : b.preferredCodecInfos;
        this.preferredCodecInfos = Collections.unmodifiableList(codecInfos);
        this.downloadFolder = b.downloadFolder;
        this.enableTunneling = b.enableTunneling;
        this.enableTunnelingWithoutAudio = b.enableTunnelingWithoutAudio;
        this.analyticsSessionType = b.analyticsSessionType;
        this.userID = b.userID;
        this.liveConfiguration = b.liveConfiguration;
        this.networkConfiguration = b.networkConfiguration;
        this.trickplayConfiguration = b.trickplayConfiguration;
        this.enableTrickplayMode = b.enableTrickplayMode;
        this.enableDashEventCallback = b.enableDashEventCallback;
        this.adRequest = b.adRequest;
        this.enableAdSpeedUp = b.enableAdSpeedUp;
        this.restoreSpeed = b.restoreSpeed;
        this.configurationUrl = b.configurationUrl;
        this.id = b.id;
        this.contentUrl = b.contentUrl;
        this.contentType = b.contentType;
        this.autoPlay = b.autoPlay;
        this.live = b.live;
        this.threesixty = b.threesixty;
        this.preferredTextLanguage = b.preferredTextLanguage;
        this.preferredAudioLanguage = b.preferredAudioLanguage;
        // A null sideloaded track list from the builder becomes an empty list, wrapped the same
        // way. Code reading sideloadedTracks therefore never has to check for null.
        List<SideloadedTrack> tracks = b.sideloadedTracks == null ? new ArrayList<>() : b.sideloadedTracks;
        this.sideloadedTracks = Collections.unmodifiableList(tracks);
        this.metaData = b.metaData;
        this.contentParameters = b.contentParameters;
        this.segmentParameters = b.segmentParameters;
        this.contentQueryParameters = b.contentQueryParameters;
        this.segmentQueryParameters = b.segmentQueryParameters;
        this.drmConfiguration = b.drmConfiguration;
        this.preservePlayerViewSurface = b.preservePlayerViewSurface;
        this.preservePlayerResources = b.preservePlayerResources;
        this.pushBlackScreenOnDispose = b.pushBlackScreenOnDispose;
        this.useStandaloneMediaClock = b.useStandaloneMediaClock;
        this.enableLooping = b.enableLooping;
        this.analyticsMetaData = b.analyticsMetaData;
        this.audioAttributes = b.audioAttributes;
        this.audioFocusMode = b.audioFocusMode;
        this.adSchedule = b.adSchedule;
        this.videoFilterConfiguration = b.videoFilterConfiguration;
        // The builder default is null, and that is replaced here by MetadataConfiguration.DEFAULT.
        // This keeps the field non-null, which hashCode, save and the requireNonNull check on the
        // Parcel side all rely on.
        this.metadataConfiguration = b.metadataConfiguration == null ? MetadataConfiguration.DEFAULT : b.metadataConfiguration;
        this.useEth0 = b.useEth0;

        // An explicitly requested decoder disables the decoder fallback of the same type
        if (preferredCodecInfos.size() > 0) {
            for (MediaCodecInfo i : preferredCodecInfos) {
                // Only the exact strings "video" and "audio" are matched, which are the values
                // videoCodec and audioCodec store. Entries added through mediaCodecInfos with any
                // other mimeType leave both fallbacks alone.
                if ("video".equals(i.mimeType)) {
                    if (b.videoDecoderFallback) {
                        Log.w(TAG, "Disabling video decoder fallback since an explicit video decoder was requested");
                        // The builder's own field is changed here. After get(), the same builder
                        // reports the fallback as false, and any later get() on it keeps it false.
                        b.videoDecoderFallback = false;
                    }
                } else if ("audio".equals(i.mimeType)) {
                    if (b.audioDecoderFallback) {
                        Log.w(TAG, "Disabling audio decoder fallback since an explicit audio decoder was requested");
                        b.audioDecoderFallback = false;
                    }
                }
            }
        }

        // Read only after the loop, so the config receives the adjusted values and not those the
        // caller originally set.
        this.videoDecoderFallback = b.videoDecoderFallback;
        this.audioDecoderFallback = b.audioDecoderFallback;
        this.unsecureDecoderFallback = b.unsecureDecoderFallback;
        this.allowHlsChunklessPreparation = b.allowHlsChunklessPreparation;
        this.subtitleSubSampleType = b.subtitleSubSampleType;
        // Checked again even though the setter and get() already validate it. A subclass that
        // calls this constructor directly still ends up with only 0, 1 or 2.
        this.playlistPreloadMode = validatePlaylistPreloadMode(b.playlistPreloadMode);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read into the wrong slot. The
     * decoder fallback adjustment is not run again here. The flags are taken as written, and they
     * already reflect that adjustment from when the source config was built.
     */
    protected PlayerConfig(Parcel in) {
        positionUs = in.readLong();
        clippingStartUs = in.readLong();
        clippingEndUs = in.readLong();
        subtitlesTrackGroupIndex = in.readInt();
        subtitlesTrackIndex = in.readInt();
        audioTrackGroupIndex = in.readInt();
        audioTrackIndex = in.readInt();
        volume = in.readFloat();
        // Booleans are carried as ints, so any nonzero value reads as true.
        pauseOnHdmiDisconnected = in.readInt() != 0;
        videoTrackGroupIndex = in.readInt();
        // readParcelable gives back null where writeParcelable stored null, so nullable
        // configurations stay null after the round trip.
        abrConfiguration = in.readParcelable(AbrConfiguration.class.getClassLoader());
        bufferConfiguration = in.readParcelable(BufferConfiguration.class.getClassLoader());
        mergeVideoTracks = in.readInt() != 0;
        enableWorkaroundEveryVideoFrameIsSyncFrame = in.readInt() != 0;
        clipPeriods = in.readInt() != 0;
        forceInStreamDrmInitData = in.readInt() != 0;
        videoCodecFilter = in.readInt();
        audioCodecFilter = in.readInt();
        videoSizeFilter = in.readParcelable(Point.class.getClassLoader());
        // Rebuilds the list that writeList stored. It uses MediaCodecInfo's class loader so the
        // elements can be recreated as that type.
        preferredCodecInfos = in.readArrayList(MediaCodecInfo.class.getClassLoader());
        downloadFolder = in.readString();
        enableTunneling = in.readInt() != 0;
        enableTunnelingWithoutAudio = in.readInt() != 0;
        analyticsSessionType = in.readInt();
        userID = in.readString();
        liveConfiguration = in.readParcelable(LiveConfiguration.class.getClassLoader());
        networkConfiguration = in.readParcelable(NetworkConfiguration.class.getClassLoader());
        trickplayConfiguration = in.readParcelable(TrickplayConfiguration.class.getClassLoader());
        enableTrickplayMode = in.readInt() != 0;
        enableDashEventCallback = in.readInt() != 0;
        adRequest = in.readParcelable(AdRequest.class.getClassLoader());
        enableAdSpeedUp = in.readInt() != 0;
        restoreSpeed = in.readInt() != 0;
        configurationUrl = in.readString();
        id = in.readString();
        contentUrl = in.readString();
        contentType = in.readInt();
        autoPlay = in.readInt() != 0;
        live = in.readInt() != 0;
        threesixty = in.readInt() != 0;
        preferredTextLanguage = in.readString();
        preferredAudioLanguage = in.readString();
        // The sideloaded tracks list is restored with SideloadedTrack's class loader. Its order is
        // kept as written.
        sideloadedTracks = in.readArrayList(SideloadedTrack.class.getClassLoader());
        metaData = in.readParcelable(Bundle.class.getClassLoader());
        contentParameters = in.readParcelable(Bundle.class.getClassLoader());
        segmentParameters = in.readParcelable(Bundle.class.getClassLoader());
        contentQueryParameters = in.readParcelable(Bundle.class.getClassLoader());
        segmentQueryParameters = in.readParcelable(Bundle.class.getClassLoader());
        drmConfiguration = in.readParcelable(DrmConfiguration.class.getClassLoader());
        preservePlayerViewSurface = in.readInt() != 0;
        preservePlayerResources = in.readInt() != 0;
        pushBlackScreenOnDispose = in.readInt() != 0;
        useStandaloneMediaClock = in.readInt() != 0;
        enableLooping = in.readInt() != 0;
        analyticsMetaData = in.readParcelable(AnalyticsMetaData.class.getClassLoader());
        audioAttributes = in.readParcelable(AudioAttributes.class.getClassLoader());
        adSchedule = in.readParcelable(AdSchedule.class.getClassLoader());
        videoFilterConfiguration = in.readParcelable(VideoFilterConfiguration.class.getClassLoader());
        // The writing side always holds a non-null metadata configuration. A null here means the
        // parcel is out of step with writeToParcel, and construction then fails with
        // NullPointerException instead of leaving the field null.
        metadataConfiguration = Objects.requireNonNull((MetadataConfiguration) in.readParcelable(MetadataConfiguration.class.getClassLoader()));
        useEth0 = in.readInt() != 0;
        videoDecoderFallback = in.readInt() != 0;
        audioDecoderFallback = in.readInt() != 0;
        unsecureDecoderFallback = in.readInt() != 0;
        allowHlsChunklessPreparation = in.readInt() != 0;
        subtitleSubSampleType = in.readInt();
        // The enum travels as its ordinal. Reordering or inserting AudioFocusMode constants
        // changes how stored ordinals are read, and an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        audioFocusMode = AudioFocusMode.values()[in.readInt()];
        // A stored mode outside 0 to 2 makes unparcelling throw IllegalArgumentException. An
        // object is never built with an unsupported mode.
        playlistPreloadMode = validatePlaylistPreloadMode(in.readInt());
    }

    /**
     * The Parcelable machinery looks up this public static field by the name CREATOR to rebuild
     * instances. It must keep that name and stay public.
     */
    public static final Creator<PlayerConfig> CREATOR = new Creator<PlayerConfig>() {
        @Override
        public PlayerConfig createFromParcel(Parcel in) {
            return new PlayerConfig(in);
        }

        @Override
        public PlayerConfig[] newArray(int size) {
            // Returns an array of nulls for the framework to fill in.
            return new PlayerConfig[size];
        }
    };

    /**
     * Tries to guess the format from the URL string.
     *
     * @param url manifest url to guess format
     * @return a protocol constant or -1 if the format could not be guessed.
     */
    public static int guessFormat(@NonNull String url) {
        // Explicit check despite @NonNull, because the annotation is not enforced at run time.
        if (url == null) throw new NullPointerException("NULL url not permitted!");

        String hint;
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment != null) {
            hint = lastSegment;
        } else {
            Log.w(TAG, "Unable to extract last path segment from " + url);
            hint = url;
        }

        // Lowercasing makes every later test case-insensitive, so "Stream.M3U8" also returns 1.
        hint = hint.toLowerCase();
        // The tests run in order and the first match wins. The m3u8, mpd and manifest suffixes
        // have no leading dot, so "playlist.m3u8" and "xm3u8" both return 1.
        if (hint.endsWith("m3u8")) {
            return 1;
        } else if (hint.endsWith("mpd")) {
            return 0;
        } else if (hint.endsWith("manifest")) {
            // A last segment that ends in "manifest", such as "Manifest", returns 2. A segment
            // like "manifest(format=mpd-time-csf)" ends in ")" instead, so it fails this test and
            // is left for the pattern below.
            return 2;
        } else if (hint.endsWith(".mp4")
                || hint.endsWith(".mp3")
                || hint.endsWith(".ismv")
                || hint.endsWith(".aac")
                || hint.endsWith(".piff")
                || hint.endsWith(".webm")
                || hint.endsWith(".m4a")
                || hint.endsWith(".m4v")) {
            // Progressive file extensions, each with a leading dot, all return 3. For example
            // "clip.M4V" becomes "clip.m4v" and matches.
            return 3;
        } else if (hint.startsWith("rtp") || hint.startsWith("udp") || hint.startsWith("fake")) {
            return 4;
        } else {
            // Azure style URLs carry the format in the path, e.g. manifest(format=mpd-time-csf)
            Matcher m = AZURE_URL_PATTERN.matcher(hint);
            if (m.matches()) {
                // group(0) is the whole match, so both contains tests scan the entire segment.
                // "mpd" is tested before "m3u8", and that order decides the result if both appear.
                String s = m.group(0);
                if (s.contains("mpd")) {
                    return 0;
                } else if (s.contains("m3u8")) {
                    return 1;
                }
            }

            // A pattern match whose text has neither "mpd" nor "m3u8" also ends up here.
            // Builder.get() turns the returned -1 into an IllegalArgumentException.
            Log.w(TAG, "Unable to guess format for URL: " + hint + ". Please specify the content type explicitly.");
            return -1;
        }
    }

    /**
     * Writes all properties of this instance into the given Bundle.
     *
     * @param b the Bundle to write to
     */
    public void save(@NonNull Bundle b) {
        // Writes under the same keys that fromBundle reads: string literals plus the public
        // INTENT_ constants. A key changed on only one side drops that value silently, because
        // fromBundle uses the builder's current value or a default when a key is missing.
        if (b == null) throw new NullPointerException("null Bundle not permitted");

        // Can be null when a Bundle-built builder relied on an ad request. A bundle saved from
        // such a config lets fromBundle accept the missing URL again only if INTENT_ADVERTS_DATA
        // is non-null.
        b.putString("INTENT_URL", contentUrl);

        // Numbers are stored as boxed Long, Integer and Float, which match the casts and typeCheck
        // classes in fromBundle. Storing an Integer under a key that expects Long would make
        // fromBundle throw IllegalArgumentException.
        b.putLong("INTENT_POSITION_TO_PLAY", positionUs);

        b.putLong("INTENT_CLIPPING_START", clippingStartUs);

        b.putLong("INTENT_CLIPPING_END", clippingEndUs);

        b.putInt("INTENT_AUDIO_TRACK_GROUP_IDX", audioTrackGroupIndex);

        b.putInt("INTENT_AUDIO_TRACK_IDX", audioTrackIndex);

        b.putInt("INTENT_SUBTITLE_TRACK_GROUP_IDX", subtitlesTrackGroupIndex);

        b.putInt("INTENT_SUBTITLE_TRACK_IDX", subtitlesTrackIndex);

        b.putBoolean("INTENT_START_PLAYING", autoPlay);

        // The resolved type is stored, never -1 unless the URL was null. A builder restored from
        // this bundle therefore skips guessFormat, and fromBundle still passes the value through
        // SdkConsts.assertValidContentType.
        b.putInt("INTENT_CONTENT_TYPE", contentType);

        b.putFloat("INTENT_AUDIO_VOLUME", volume);

        // A null parcelable is stored as a null entry. typeCheck treats null as absent and keeps
        // the receiving builder's current value, so null survives a round trip only where the
        // builder default is also null, as for drmConfiguration.
        b.putParcelable("INTENT_DRM_CONFIGURATION", drmConfiguration);

        b.putBoolean("INTENT_PAUSE_ON_HDMI_DISCONNECTED", pauseOnHdmiDisconnected);

        b.putInt("INTENT_VIDEO_TRACK_GROUP_IDX", videoTrackGroupIndex);

        b.putParcelable("INTENT_ABR_CONFIGURATION", abrConfiguration);

        b.putString("INTENT_PREFERRED_AUDIO_LANGUAGE", preferredAudioLanguage);

        b.putString("INTENT_PREFERRED_TEXT_LANGUAGE", preferredTextLanguage);

        b.putString("INTENT_DOWNLOAD_FOLDER", downloadFolder);

        b.putBoolean("INTENT_TUNNELING_ENABLED", enableTunneling);

        b.putBoolean("INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED", enableTunnelingWithoutAudio);

        b.putInt("INTENT_VIDEO_CODEC_FILTER", videoCodecFilter);

        b.putInt("INTENT_AUDIO_CODEC_FILTER", audioCodecFilter);

        // Copied into a new ArrayList because putParcelableArrayList needs an ArrayList and the
        // field is an unmodifiable view.
        b.putParcelableArrayList(INTENT_PREFERRED_CODEC_INFOS, new ArrayList<>(preferredCodecInfos));

        b.putParcelable("INTENT_VIDEO_SIZE_FILTER", videoSizeFilter);

        b.putInt("INTENT_ANALYTICS_SESSION_TYPE", analyticsSessionType);

        // Trace: a config built with bufferConfiguration(null) stores null here. fromBundle on a
        // fresh builder then restores SdkConsts.DEFAULT_BUFFER_CONFIGURATION instead of null.
        b.putParcelable("INTENT_BUFFER_CONFIGURATION", bufferConfiguration);
        b.putString("INTENT_USER_ID", userID);
        b.putParcelable("INTENT_LIVE_CONFIGURATION", liveConfiguration);

        b.putParcelable("INTENT_NETWORK_CONFIGURATION", networkConfiguration);
        b.putParcelable("INTENT_TRICKPLAY_CONFIGURATION", trickplayConfiguration);
        b.putBoolean("INTENT_TRICKPLAY_ENABLED", enableTrickplayMode);
        b.putBoolean("INTENT_ENABLE_DASH_EVENT_CALLBACK", enableDashEventCallback);

        b.putParcelable("INTENT_ADVERTS_DATA", adRequest);

        b.putBoolean("INTENT_ENABLE_AD_SPEED_UP", enableAdSpeedUp);

        b.putBoolean("INTENT_RESTORE_SPEED", restoreSpeed);

        b.putBoolean("INTENT_MERGE_VIDEO_TRACKS", mergeVideoTracks);
        b.putBoolean("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME", enableWorkaroundEveryVideoFrameIsSyncFrame);
        b.putBoolean("INTENT_CLIP_PERIODS", clipPeriods);
        b.putBoolean("INTENT_FORCE_IN_STREAM_DRM_INIT_DATA", forceInStreamDrmInitData);


        // These are the only keys here that outside code can reference through public constants.
        // The rest are literals that must match fromBundle exactly.
        b.putString(INTENT_CONFIGURATION_URL, configurationUrl);
        b.putString(INTENT_CONFIGURATION_ID, id);

        b.putBoolean(INTENT_LIVE, live);

        b.putBoolean(INTENT_THREESIXTY, threesixty);

        // Sideloaded tracks are saved under this single list key. That includes tracks fromBundle
        // built from legacy subtitle bundles or thumbnail data, so a reload restores them from
        // here and not from the legacy keys.
        b.putParcelableArrayList("INTENT_SIDELOADED_TRACKS_ARRAYLIST", new ArrayList<>(sideloadedTracks));

        // These four are written only under the newer keys. On reload, fromBundle first merges the
        // legacy INTENT_HEADER_PARAMS_BUNDLE and INTENT_QUERY_PARAMS_BUNDLE, which are absent from
        // a saved bundle, and then merges these entries on top.
        b.putBundle("INTENT_CONTENT_PARAMETERS", contentParameters);
        b.putBundle("INTENT_SEGMENT_PARAMETERS", segmentParameters);
        b.putBundle("INTENT_CONTENT_QUERY_PARAMETERS", contentQueryParameters);
        b.putBundle("INTENT_SEGMENT_QUERY_PARAMETERS", segmentQueryParameters);

        b.putBundle(INTENT_METADATA, metaData);

        b.putBoolean("INTENT_PRESERVE_PLAYER_VIEW_SURFACE", preservePlayerViewSurface);
        b.putBoolean("INTENT_PRESERVE_PLAYER_RESOURCES", preservePlayerResources);
        b.putBoolean("INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE", pushBlackScreenOnDispose);
        b.putBoolean("INTENT_USE_STANDALONE_MEDIA_CLOCK", useStandaloneMediaClock);
        b.putBoolean("INTENT_ENABLE_LOOPING", enableLooping);
        b.putBoolean("INTENT_USE_ETH0", useEth0);
        // fromBundle reads this key with a null fallback instead of the builder's value. A bundle
        // from a config without analytics metadata therefore clears any metadata already on the
        // builder.
        b.putParcelable("INTENT_ANALYTICS_DATA", analyticsMetaData);

        b.putParcelable("INTENT_AUDIO_ATTRIBUTES", audioAttributes);
        // Stored by name, unlike the Parcel form, which uses the ordinal. Reordering
        // AudioFocusMode constants does not affect saved bundles, but renaming one makes
        // fromBundle throw IllegalArgumentException.
        b.putString("INTENT_AUDIO_FOCUS_MODE", audioFocusMode.name());
        b.putParcelable("INTENT_AD_SCHEDULE", adSchedule);
        b.putParcelable("INTENT_VIDEO_FILTER", videoFilterConfiguration);
        b.putParcelable("INTENT_METADATA_CONFIGURATION", metadataConfiguration);
        // The adjusted flags are saved. A config rebuilt from this bundle with the same codec
        // infos gets the same fallback values, because the constructor can only clear them.
        b.putBoolean("INTENT_VIDEO_DECODER_FALLBACK", videoDecoderFallback);
        b.putBoolean("INTENT_AUDIO_DECODER_FALLBACK", audioDecoderFallback);
        b.putBoolean("INTENT_UNSECURE_DECODER_FALLBACK", unsecureDecoderFallback);
        b.putBoolean("INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION", allowHlsChunklessPreparation);
        b.putInt("INTENT_SUBTITLE_SUB_SAMPLE_TYPE", subtitleSubSampleType);
        // fromBundle reads this without a range check. The value is checked only when get() runs
        // and again in the constructor.
        b.putInt("INTENT_PLAYLIST_PRELOAD_MODE", playlistPreloadMode);

    }

    /**
     * See {@link #save(Bundle)}.
     *
     * @return A Bundle with all properties of this instance.
     */
    public Bundle toBundle() {
        // Allocates a new Bundle on every call and fills it through save.
        Bundle b = new Bundle();
        save(b);
        return b;
    }

    /**
     * Create a new {@link Builder} with the properties of this PlayerConfig instance.
     */
    public Builder buildUpon() {
        // Goes through fromConfig, so the new builder already holds the resolved contentType and
        // adjusted fallback flags. Calling get() on it therefore skips format guessing.
        return new Builder(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format read by the Parcel constructor. Every write must have
        // a matching read at the same position, or every field after it is read wrongly.
        dest.writeLong(positionUs);
        dest.writeLong(clippingStartUs);
        dest.writeLong(clippingEndUs);
        dest.writeInt(subtitlesTrackGroupIndex);
        dest.writeInt(subtitlesTrackIndex);
        dest.writeInt(audioTrackGroupIndex);
        dest.writeInt(audioTrackIndex);
        dest.writeFloat(volume);
        // Each boolean is written as 1 or 0 to match the readInt() != 0 tests on the read side.
        dest.writeInt(pauseOnHdmiDisconnected ? 1 : 0);
        dest.writeInt(videoTrackGroupIndex);
        dest.writeParcelable(abrConfiguration, flags);
        dest.writeParcelable(bufferConfiguration, flags);
        dest.writeInt(mergeVideoTracks ? 1 : 0);
        dest.writeInt(enableWorkaroundEveryVideoFrameIsSyncFrame ? 1 : 0);
        dest.writeInt(clipPeriods ? 1 : 0);
        dest.writeInt(forceInStreamDrmInitData ? 1 : 0);
        dest.writeInt(videoCodecFilter);
        dest.writeInt(audioCodecFilter);
        dest.writeParcelable(videoSizeFilter, flags);
        // writeList stores each element along with its class, which is what lets the reader
        // recreate entries through the class loader it passes.
        dest.writeList(preferredCodecInfos);
        dest.writeString(downloadFolder);
        dest.writeInt(enableTunneling ? 1 : 0);
        dest.writeInt(enableTunnelingWithoutAudio ? 1 : 0);
        dest.writeInt(analyticsSessionType);
        dest.writeString(userID);
        dest.writeParcelable(liveConfiguration, flags);
        dest.writeParcelable(networkConfiguration, flags);
        dest.writeParcelable(trickplayConfiguration, flags);
        dest.writeInt(enableTrickplayMode ? 1 : 0);
        dest.writeInt(enableDashEventCallback ? 1 : 0);
        dest.writeParcelable(adRequest, flags);
        dest.writeInt(enableAdSpeedUp ? 1 : 0);
        dest.writeInt(restoreSpeed ? 1 : 0);
        dest.writeString(configurationUrl);
        dest.writeString(id);
        dest.writeString(contentUrl);
        dest.writeInt(contentType);
        dest.writeInt(autoPlay ? 1 : 0);
        dest.writeInt(live ? 1 : 0);
        dest.writeInt(threesixty ? 1 : 0);
        dest.writeString(preferredTextLanguage);
        dest.writeString(preferredAudioLanguage);
        dest.writeList(sideloadedTracks);
        dest.writeParcelable(metaData, flags);
        dest.writeParcelable(contentParameters, flags);
        dest.writeParcelable(segmentParameters, flags);
        dest.writeParcelable(contentQueryParameters, flags);
        dest.writeParcelable(segmentQueryParameters, flags);
        dest.writeParcelable(drmConfiguration, flags);
        dest.writeInt(preservePlayerViewSurface ? 1 : 0);
        dest.writeInt(preservePlayerResources ? 1 : 0);
        dest.writeInt(pushBlackScreenOnDispose ? 1 : 0);
        dest.writeInt(useStandaloneMediaClock ? 1 : 0);
        dest.writeInt(enableLooping ? 1 : 0);
        dest.writeParcelable(analyticsMetaData, flags);
        dest.writeParcelable(audioAttributes, flags);
        dest.writeParcelable(adSchedule, flags);
        dest.writeParcelable(videoFilterConfiguration, flags);
        // Always non-null here because both constructors guarantee a value. The reader's
        // requireNonNull depends on this.
        dest.writeParcelable(metadataConfiguration, flags);
        dest.writeInt(useEth0 ? 1 : 0);
        dest.writeInt(videoDecoderFallback ? 1 : 0);
        dest.writeInt(audioDecoderFallback ? 1 : 0);
        dest.writeInt(unsecureDecoderFallback ? 1 : 0);
        dest.writeInt(allowHlsChunklessPreparation ? 1 : 0);
        dest.writeInt(subtitleSubSampleType);
        // Ordinal encoding, the counterpart of the values() index on the read side. It stays valid
        // only while the enum order is unchanged.
        dest.writeInt(audioFocusMode.ordinal());
        dest.writeInt(playlistPreloadMode);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier accumulation in which integer overflow simply wraps. The five
        // Bundle fields are left out. The contract still holds, because configs that are equal on
        // every field also agree on this smaller subset.
        int result = 1;
        result = 31 * result + Long.valueOf(positionUs).hashCode();
        result = 31 * result + Long.valueOf(clippingStartUs).hashCode();
        result = 31 * result + Long.valueOf(clippingEndUs).hashCode();
        result = 31 * result + Integer.valueOf(subtitlesTrackGroupIndex).hashCode();
        result = 31 * result + Integer.valueOf(subtitlesTrackIndex).hashCode();
        result = 31 * result + Integer.valueOf(audioTrackGroupIndex).hashCode();
        result = 31 * result + Integer.valueOf(audioTrackIndex).hashCode();
        result = 31 * result + Float.valueOf(volume).hashCode();
        result = 31 * result + Boolean.valueOf(pauseOnHdmiDisconnected).hashCode();
        result = 31 * result + Integer.valueOf(videoTrackGroupIndex).hashCode();
        result = 31 * result + (abrConfiguration != null ? abrConfiguration.hashCode() : 0);
        result = 31 * result + (bufferConfiguration != null ? bufferConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(mergeVideoTracks).hashCode();
        result = 31 * result + Boolean.valueOf(enableWorkaroundEveryVideoFrameIsSyncFrame).hashCode();
        result = 31 * result + Boolean.valueOf(clipPeriods).hashCode();
        result = 31 * result + Boolean.valueOf(forceInStreamDrmInitData).hashCode();
        result = 31 * result + Integer.valueOf(videoCodecFilter).hashCode();
        result = 31 * result + Integer.valueOf(audioCodecFilter).hashCode();
        result = 31 * result + (videoSizeFilter != null ? videoSizeFilter.hashCode() : 0);
        // The list hash depends on element order, matching List.equals. Two configs with the same
        // codecs in different priority order therefore hash and compare as different.
        result = 31 * result + (preferredCodecInfos != null ? preferredCodecInfos.hashCode() : 0);
        result = 31 * result + (downloadFolder != null ? downloadFolder.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableTunneling).hashCode();
        result = 31 * result + Boolean.valueOf(enableTunnelingWithoutAudio).hashCode();
        result = 31 * result + Integer.valueOf(analyticsSessionType).hashCode();
        result = 31 * result + (userID != null ? userID.hashCode() : 0);
        result = 31 * result + (liveConfiguration != null ? liveConfiguration.hashCode() : 0);
        result = 31 * result + (networkConfiguration != null ? networkConfiguration.hashCode() : 0);
        result = 31 * result + (trickplayConfiguration != null ? trickplayConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableTrickplayMode).hashCode();
        result = 31 * result + Boolean.valueOf(enableDashEventCallback).hashCode();
        result = 31 * result + (adRequest != null ? adRequest.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(enableAdSpeedUp).hashCode();
        result = 31 * result + Boolean.valueOf(restoreSpeed).hashCode();
        result = 31 * result + (configurationUrl != null ? configurationUrl.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (contentUrl != null ? contentUrl.hashCode() : 0);
        result = 31 * result + Integer.valueOf(contentType).hashCode();
        result = 31 * result + Boolean.valueOf(autoPlay).hashCode();
        result = 31 * result + Boolean.valueOf(live).hashCode();
        result = 31 * result + Boolean.valueOf(threesixty).hashCode();
        result = 31 * result + (preferredTextLanguage != null ? preferredTextLanguage.hashCode() : 0);
        result = 31 * result + (preferredAudioLanguage != null ? preferredAudioLanguage.hashCode() : 0);
        result = 31 * result + (sideloadedTracks != null ? sideloadedTracks.hashCode() : 0);
        result = 31 * result + (drmConfiguration != null ? drmConfiguration.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(preservePlayerViewSurface).hashCode();
        result = 31 * result + Boolean.valueOf(preservePlayerResources).hashCode();
        result = 31 * result + Boolean.valueOf(pushBlackScreenOnDispose).hashCode();
        result = 31 * result + Boolean.valueOf(useStandaloneMediaClock).hashCode();
        result = 31 * result + Boolean.valueOf(enableLooping).hashCode();
        result = 31 * result + (analyticsMetaData != null ? analyticsMetaData.hashCode() : 0);
        result = 31 * result + (audioAttributes != null ? audioAttributes.hashCode() : 0);
        // No null checks are needed for audioFocusMode and metadataConfiguration. The setter
        // rejects a null mode and the constructors never leave the metadata configuration null.
        result = 31 * result + audioFocusMode.hashCode();
        result = 31 * result + (adSchedule != null ? adSchedule.hashCode() : 0);
        result = 31 * result + (videoFilterConfiguration != null ? videoFilterConfiguration.hashCode() : 0);
        result = 31 * result + metadataConfiguration.hashCode();
        result = 31 * result + Boolean.valueOf(useEth0).hashCode();
        result = 31 * result + Boolean.valueOf(videoDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(audioDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(unsecureDecoderFallback).hashCode();
        result = 31 * result + Boolean.valueOf(allowHlsChunklessPreparation).hashCode();
        result = 31 * result + Integer.valueOf(subtitleSubSampleType).hashCode();
        result = 31 * result + Integer.valueOf(playlistPreloadMode).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain PlayerConfig, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        PlayerConfig that = (PlayerConfig) o;

        // Compares every field. Primitives use ==, objects use Util.areEqual, which treats two
        // nulls as equal, and the five Bundle fields go through Validate.areEqual instead, since
        // Bundle does not override Object.equals. Booleans passed to Util.areEqual are boxed and
        // compared by value.
        return positionUs == that.positionUs && // 1
                clippingStartUs == that.clippingStartUs && // 2
                clippingEndUs == that.clippingEndUs && // 3
                subtitlesTrackGroupIndex == that.subtitlesTrackGroupIndex && // 4
                subtitlesTrackIndex == that.subtitlesTrackIndex && // 5
                audioTrackGroupIndex == that.audioTrackGroupIndex && // 6
                audioTrackIndex == that.audioTrackIndex && // 7
                volume == that.volume && // 8
                pauseOnHdmiDisconnected == that.pauseOnHdmiDisconnected && // 9
                videoTrackGroupIndex == that.videoTrackGroupIndex && // 10
                Util.areEqual(abrConfiguration, that.abrConfiguration) && // 11
                Util.areEqual(bufferConfiguration, that.bufferConfiguration) && // 12
                Util.areEqual(mergeVideoTracks, that.mergeVideoTracks) && // 13
                Util.areEqual(enableWorkaroundEveryVideoFrameIsSyncFrame, that.enableWorkaroundEveryVideoFrameIsSyncFrame) && // 14
                Util.areEqual(clipPeriods, that.clipPeriods) && // 15
                Util.areEqual(forceInStreamDrmInitData, that.forceInStreamDrmInitData) && // 16
                videoCodecFilter == that.videoCodecFilter && // 17
                audioCodecFilter == that.audioCodecFilter && // 18
                Util.areEqual(videoSizeFilter, that.videoSizeFilter) && // 19
                Util.areEqual(preferredCodecInfos, that.preferredCodecInfos) && // 20
                Util.areEqual(downloadFolder, that.downloadFolder) && // 21
                Util.areEqual(enableTunneling, that.enableTunneling) && // 22
                Util.areEqual(enableTunnelingWithoutAudio, that.enableTunnelingWithoutAudio) && // 23
                Util.areEqual(analyticsSessionType, that.analyticsSessionType) && // 24
                Util.areEqual(userID, that.userID) && // 25
                Util.areEqual(liveConfiguration, that.liveConfiguration) && // 26
                Util.areEqual(networkConfiguration, that.networkConfiguration) && // 27
                Util.areEqual(trickplayConfiguration, that.trickplayConfiguration) && // 28
                Util.areEqual(enableTrickplayMode, that.enableTrickplayMode) && // 29
                Util.areEqual(enableDashEventCallback, that.enableDashEventCallback) && // 30
                Util.areEqual(adRequest, that.adRequest) && // 31
                Util.areEqual(enableAdSpeedUp, that.enableAdSpeedUp) && // 32
                Util.areEqual(restoreSpeed, that.restoreSpeed) && // 33
                Util.areEqual(configurationUrl, that.configurationUrl) && // 34
                Util.areEqual(id, that.id) && // 35
                Util.areEqual(contentUrl, that.contentUrl) && // 36
                Util.areEqual(contentType, that.contentType) && // 37
                Util.areEqual(autoPlay, that.autoPlay) && // 38
                Util.areEqual(live, that.live) && // 39
                Util.areEqual(threesixty, that.threesixty) && // 40
                Util.areEqual(preferredTextLanguage, that.preferredTextLanguage) && // 41
                Util.areEqual(preferredAudioLanguage, that.preferredAudioLanguage) && // 42
                Util.areEqual(sideloadedTracks, that.sideloadedTracks) && // 43
                Validate.areEqual(metaData, that.metaData) &&
                Validate.areEqual(contentParameters, that.contentParameters) &&
                Validate.areEqual(segmentParameters, that.segmentParameters) &&
                Validate.areEqual(contentQueryParameters, that.contentQueryParameters) &&
                Validate.areEqual(segmentQueryParameters, that.segmentQueryParameters) &&
                Util.areEqual(drmConfiguration, that.drmConfiguration) && // 44
                Util.areEqual(preservePlayerViewSurface, that.preservePlayerViewSurface) && // 45
                Util.areEqual(preservePlayerResources, that.preservePlayerResources) && // 46
                Util.areEqual(pushBlackScreenOnDispose, that.pushBlackScreenOnDispose) && // 47
                Util.areEqual(useStandaloneMediaClock, that.useStandaloneMediaClock) && // 48
                Util.areEqual(enableLooping, that.enableLooping) && // 49
                Util.areEqual(analyticsMetaData, that.analyticsMetaData) && // 50
                Util.areEqual(audioAttributes, that.audioAttributes) && // 51
                Util.areEqual(audioFocusMode, that.audioFocusMode) && // 52
                Util.areEqual(adSchedule, that.adSchedule) && // 53
                Util.areEqual(videoFilterConfiguration, that.videoFilterConfiguration) && // 54
                Util.areEqual(metadataConfiguration, that.metadataConfiguration) && // 55
                Util.areEqual(useEth0, that.useEth0) &&
                Util.areEqual(videoDecoderFallback, that.videoDecoderFallback) &&
                Util.areEqual(audioDecoderFallback, that.audioDecoderFallback) &&
                Util.areEqual(unsecureDecoderFallback, that.unsecureDecoderFallback) &&
                Util.areEqual(allowHlsChunklessPreparation, that.allowHlsChunklessPreparation) &&
                Util.areEqual(subtitleSubSampleType, that.subtitleSubSampleType) &&
                Util.areEqual(playlistPreloadMode, that.playlistPreloadMode);
    }


    /**
     * Builder class for {@link PlayerConfig} instances.
     */
    public static final class Builder {
        /**
         * Each field starts from a literal or a PlayerSDK or SdkConsts default that is read when
         * the Builder is created. fromBundle and fromConfig overwrite these values, and get()
         * hands the builder to the PlayerConfig constructor.
         */
        private long positionUs = 0;
        /**
         * Start and end share the same fixed default and are passed through unchanged. Nothing
         * here checks that the start lies before the end.
         */
        private long clippingStartUs = C.TIME_UNSET;
        private long clippingEndUs = C.TIME_UNSET;
        private int subtitlesTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX; // -2 to disable
        private int subtitlesTrackIndex = -1;
        private int audioTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX; // -2 to disable
        private int audioTrackIndex = 0;
        /**
         * PlayerSDK values are read once, when the Builder object is created. Changing them
         * afterwards affects only builders created later.
         */
        private boolean pauseOnHdmiDisconnected = PlayerSDK.PAUSE_ON_HDMI_DISCONNECTED;
        private int videoTrackGroupIndex = DEFAULT_VIDEO_TRACK_GROUP_INDEX; // -2 to disable
        private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;
        private int audioCodecFilter = PlayerSDK.AUDIO_CODEC_FILTER;
        private boolean videoDecoderFallback = PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK;
        private boolean audioDecoderFallback = PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK;
        private boolean unsecureDecoderFallback = PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK;
        /**
         * -1 means the type is not yet known. get() replaces it using guessFormat when a URL is
         * present, and calling contentType(-1) asks for guessing again.
         */
        private int contentType = -1; // guessed from the url on get()
        private int analyticsSessionType = DEFAULT_ANALYTICS_TYPE;
        private float volume = 1.f;
        @Nullable
        private AbrConfiguration abrConfiguration = null;
        @Nullable
        private BufferConfiguration bufferConfiguration = SdkConsts.DEFAULT_BUFFER_CONFIGURATION;
        private LiveConfiguration liveConfiguration = SdkConsts.DEFAULT_LIVE_CONFIGURATION;
        @NonNull
        private NetworkConfiguration networkConfiguration = SdkConsts.DEFAULT_PLAYER_NETWORK_CONFIGURATION;
        private TrickplayConfiguration trickplayConfiguration = SdkConsts.DEFAULT_PLAYER_TRICKPLAY_CONFIGURATION;
        private boolean enableTrickplayMode = false;
        private boolean enableDashEventCallback = PlayerSDK.ENABLE_DASH_EVENT_CALLBACK;
        private DrmConfiguration drmConfiguration = null;
        private AdRequest adRequest = null;
        private boolean enableAdSpeedUp = PlayerSDK.ENABLE_AD_SPEED_UP;
        private boolean restoreSpeed = PlayerSDK.RESTORE_SPEED;
        private Point videoSizeFilter = PlayerSDK.VIDEO_SIZE_FILTER;
        /**
         * Null until a codec is added. The three adding setters create the list on first use, and
         * the PlayerConfig constructor treats null as an empty list.
         */
        private List<MediaCodecInfo> preferredCodecInfos = null;
        private String downloadFolder = null;
        private String userID = null;
        private String configurationUrl = null;
        private String id = null;
        /**
         * Set by the String constructor, which rejects null and empty values. The Bundle
         * constructor may leave it null when an ad request is present.
         */
        private String contentUrl = null;
        private String preferredTextLanguage = null;
        private String preferredAudioLanguage = null;
        private boolean mergeVideoTracks = PlayerSDK.MERGE_VIDEO_TRACKS;
        private boolean enableWorkaroundEveryVideoFrameIsSyncFrame = PlayerSDK.ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME;
        private boolean clipPeriods = PlayerSDK.CLIP_PERIODS;
        private boolean forceInStreamDrmInitData = PlayerSDK.FORCE_IN_STREAM_DRM_INIT_DATA;
        private boolean enableTunneling = false;
        private boolean enableTunnelingWithoutAudio = false;
        private boolean autoPlay = true;
        private boolean live = false;
        private boolean threesixty = false;
        private Bundle contentParameters = null;
        private Bundle segmentParameters = null;
        private Bundle contentQueryParameters = null;
        private Bundle segmentQueryParameters = null;
        /**
         * Null means no tracks. The PlayerConfig constructor turns null into an empty unmodifiable
         * list.
         */
        private List<SideloadedTrack> sideloadedTracks = null;
        private Bundle metaData = null;
        private boolean preservePlayerViewSurface = false;
        private boolean preservePlayerResources = false;
        private boolean pushBlackScreenOnDispose = false;
        private boolean useStandaloneMediaClock = false;
        private boolean enableLooping = false;
        private AnalyticsMetaData analyticsMetaData = null;
        /**
         * Together with the default AudioFocusMode.MANAGED, get() passes this usage to
         * AudioFocusCoordinator.supportsManagedUsage, unless the attributes equal
         * SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED.
         */
        private AudioAttributes audioAttributes = SdkConsts.DEFAULT_AUDIO_ATTRIBUTES;
        @NonNull
        private AudioFocusMode audioFocusMode = AudioFocusMode.MANAGED;
        private AdSchedule adSchedule = SdkConsts.DEFAULT_AD_SCHEDULE;
        private VideoFilterConfiguration videoFilterConfiguration = PlayerSDK.VIDEO_FILTER;
        @Nullable
        private MetadataConfiguration metadataConfiguration = null;
        private boolean useEth0 = true;
        private boolean allowHlsChunklessPreparation = true;
        private int subtitleSubSampleType = 2;
        /**
         * Always 0, 1 or 2 when set through the setter. fromBundle can store any int here, and
         * get() then rejects values outside that range.
         */
        private int playlistPreloadMode = 0;

        /**
         * Construct a new Builder.
         *
         * @param url the url of the media to play.
         * @throws NullPointerException if url is null
         */
        public Builder(@NonNull String url) {
            // Goes through the checking setter, so a null or empty URL throws
            // NullPointerException. Every other field keeps its default.
            this.contentUrl(url);
        }

        /**
         * Construct a new Builder.
         *
         * @throws NullPointerException     if bundle is null or contains neither a URL nor an ad request
         * @throws IllegalArgumentException if a value in the bundle has an unexpected type
         */
        public Builder(@NonNull Bundle bundle) {
            // Runs on a builder that still holds every default, so keys missing from the bundle
            // fall back to class defaults rather than to earlier state.
            fromBundle(bundle);
        }

        /**
         * Construct a new Builder.
         *
         * @param config the configuration instance to copy all values from into the new builder.
         */
        public Builder(@NonNull PlayerConfig config) {
            // The copy carries the derived contentType and the already adjusted fallback flags.
            // Nothing is recomputed unless a setter changes it.
            fromConfig(config);
        }

        /**
         * Check type of the object.
         * 
         * @param o  the object to check
         * @param type the type we expect
         * @param defaultType the fallback value
         * @param msg exception message
         * @return the object o if it's the right type, the default value if o is null
         * @throws IllegalArgumentException if the type is wrong
         */
        public static Object typeCheck(@Nullable Object o, @NonNull Class<?> type, @Nullable Object defaultType, @NonNull String msg) throws IllegalArgumentException {
            // A missing key, where bundle.get returns null, yields the fallback. Callers usually
            // pass the builder's current value, so an absent key keeps what the builder already
            // holds.
            if (o == null) {
                return defaultType;
            } else {
                // isAssignableFrom accepts subclasses of the expected type but not other boxed
                // types. For example, an Integer stored under a key read as Long is rejected.
                if (!type.isAssignableFrom(o.getClass())) {
                    throw new IllegalArgumentException(msg);
                } else {
                    return o;
                }
            }
        }

        /**
         * Reads all values from the given Bundle into this builder.
         *
         * @return this builder.
         * @throws NullPointerException     if bundle is null or contains neither a URL nor an ad request
         * @throws IllegalArgumentException if a value in the bundle has an unexpected type
         */
        @NonNull
        public Builder fromBundle(@NonNull Bundle bundle) {
            // Runs in a fixed order. The URL and ad data come first so the null-URL check can see
            // whether an ad request exists, then the scalar settings, then the merged lists and
            // Bundles, with the audio focus mode and the remaining configurations last.
            if (bundle == null) throw new NullPointerException("Null Bundle not permitted!");

            // The URL may only be missing if an ad request provides one
            String url = (String) typeCheck(bundle.get("INTENT_URL"), String.class, contentUrl, "Expected a String for the value of INTENT_URL");

            // Make sure this is coming from Ads if url is null
            adRequest = (AdRequest) typeCheck(bundle.get("INTENT_ADVERTS_DATA"), AdRequest.class, adRequest, "Expected a Bundle for the value of INTENT_ADVERTS_DATA");
            enableAdSpeedUp = (Boolean) typeCheck(bundle.get("INTENT_ENABLE_AD_SPEED_UP"), Boolean.class, enableAdSpeedUp, "Expected a Boolean for the value of INTENT_ENABLE_AD_SPEED_UP");
            restoreSpeed = (Boolean) typeCheck(bundle.get("INTENT_RESTORE_SPEED"), Boolean.class, restoreSpeed, "Expected a Boolean for the value of INTENT_RESTORE_SPEED");

            // Throws only when neither the bundle nor the builder has a URL and no ad request
            // exists. With an ad request, contentUrl stays null and get() later skips format
            // guessing.
            if (url == null) {
                if (adRequest == null) {
                    throw new NullPointerException("No URL specified. Use SdkConsts.INTENT_URL to inject the playback URL");
                } else {
                    Log.w(TAG, "URL is null, assuming ads request to provide one");
                }
            }


            // playback settings
            autoPlay = (Boolean) typeCheck(bundle.get("INTENT_START_PLAYING"), Boolean.class, autoPlay, "Expected a Boolean for the value of INTENT_START_PLAYING");
            drmConfiguration = (DrmConfiguration) typeCheck(bundle.get("INTENT_DRM_CONFIGURATION"), DrmConfiguration.class, drmConfiguration, "Expected a DrmConfiguration for the value of INTENT_DRM_CONFIGURATION");
            // Must be stored as a Long, as save does; an Integer here throws
            // IllegalArgumentException.
            positionUs = (Long) typeCheck(bundle.get("INTENT_POSITION_TO_PLAY"), Long.class, positionUs, "Expected a Long for the value of INTENT_POSITION_TO_PLAY");
            clippingStartUs = (Long) typeCheck(bundle.get("INTENT_CLIPPING_START"), Long.class, clippingStartUs, "Expected a Long for the value of INTENT_CLIPPING_START");
            clippingEndUs = (Long) typeCheck(bundle.get("INTENT_CLIPPING_END"), Long.class, clippingEndUs, "Expected a Long for the value of INTENT_CLIPPING_END");

            // Track indexes must be stored as Integer. Missing ones keep their current values,
            // which on a fresh builder are -2 for groups, -1 for the subtitle track and 0 for the
            // audio track.
            audioTrackGroupIndex = (Integer) typeCheck(bundle.get("INTENT_AUDIO_TRACK_GROUP_IDX"), Integer.class, audioTrackGroupIndex, "Expected a int for the value of INTENT_AUDIO_TRACK_GROUP_IDX");
            audioTrackIndex = (Integer) typeCheck(bundle.get("INTENT_AUDIO_TRACK_IDX"), Integer.class, audioTrackIndex, "Expected a int for the value of INTENT_AUDIO_TRACK_IDX");
            subtitlesTrackGroupIndex = (Integer) typeCheck(bundle.get("INTENT_SUBTITLE_TRACK_GROUP_IDX"), Integer.class, subtitlesTrackGroupIndex, "Expected a int for the value of INTENT_SUBTITLE_TRACK_GROUP_IDX");
            subtitlesTrackIndex = (Integer) typeCheck(bundle.get("INTENT_SUBTITLE_TRACK_IDX"), Integer.class, subtitlesTrackIndex, "Expected a int for the value of INTENT_SUBTITLE_TRACK_IDX");

            // Requires a Float. A Double stored by other code is rejected by typeCheck.
            volume = (Float) typeCheck(bundle.get("INTENT_AUDIO_VOLUME"), Float.class, volume, "Expected a float for the value of INTENT_AUDIO_VOLUME");
            pauseOnHdmiDisconnected = (Boolean) typeCheck(bundle.get("INTENT_PAUSE_ON_HDMI_DISCONNECTED"), Boolean.class, pauseOnHdmiDisconnected, "Expected a boolean for the value of INTENT_PAUSE_ON_HDMI_DISCONNECTED");

            videoTrackGroupIndex = (Integer) typeCheck(bundle.get("INTENT_VIDEO_TRACK_GROUP_IDX"), Integer.class, videoTrackGroupIndex, "Expected a int for the value of INTENT_VIDEO_TRACK_GROUP_IDX");

            //ABR
            abrConfiguration = (AbrConfiguration) typeCheck(bundle.get("INTENT_ABR_CONFIGURATION"), AbrConfiguration.class, abrConfiguration, "Expected an AbrConfiguration for the value of INTENT_ABR_CONFIGURATION");

            // Other settings
            mergeVideoTracks = (Boolean) typeCheck(bundle.get("INTENT_MERGE_VIDEO_TRACKS"), Boolean.class, mergeVideoTracks, "Expected a boolean for the value of INTENT_MERGE_VIDEO_TRACKS");
            enableWorkaroundEveryVideoFrameIsSyncFrame = (Boolean) typeCheck(bundle.get("INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME"), Boolean.class, enableWorkaroundEveryVideoFrameIsSyncFrame, "Expected a boolean for the value of INTENT_ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME");
            clipPeriods = (Boolean) typeCheck(bundle.get("INTENT_CLIP_PERIODS"), Boolean.class, clipPeriods, "Expected a boolean for the value of INTENT_CLIP_PERIODS");
            forceInStreamDrmInitData = (Boolean) typeCheck(bundle.get("INTENT_FORCE_IN_STREAM_DRM_INIT_DATA"), Boolean.class, forceInStreamDrmInitData, "Expected a boolean for the value of INTENT_FORCE_IN_STREAM_DRM_INIT_DATA");
            videoCodecFilter = (Integer) typeCheck(bundle.get("INTENT_VIDEO_CODEC_FILTER"), Integer.class, videoCodecFilter, "Expected a int for the value of INTENT_VIDEO_CODEC_FILTER");
            audioCodecFilter = (Integer) typeCheck(bundle.get("INTENT_AUDIO_CODEC_FILTER"), Integer.class, audioCodecFilter, "Expected a int for the value of INTENT_AUDIO_CODEC_FILTER");

            // Unlike most keys, a missing entry resets this to an empty list instead of keeping
            // codec infos already added to the builder. Only the container is checked to be an
            // ArrayList; its elements are not.
            preferredCodecInfos = (ArrayList<MediaCodecInfo>) typeCheck(bundle.get(INTENT_PREFERRED_CODEC_INFOS), ArrayList.class, new ArrayList<>(), "Expected an ArrayList of MediaCodecInfo for the value of INTENT_PREFERRED_CODEC_INFOS");

            videoSizeFilter = (Point) typeCheck(bundle.get("INTENT_VIDEO_SIZE_FILTER"), Point.class, videoSizeFilter, "Expected a Point for the value of INTENT_VIDEO_SIZE_FILTER");

            enableTunneling = (Boolean) typeCheck(bundle.get("INTENT_TUNNELING_ENABLED"), Boolean.class, enableTunneling, "Expected a boolean for the value of INTENT_TUNNELING_ENABLED");

            enableTunnelingWithoutAudio = (Boolean) typeCheck(bundle.get("INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED"), Boolean.class, enableTunnelingWithoutAudio, "Expected a boolean for the value of INTENT_TUNNELING_WITHOUT_AUDIO_ENABLED");

            contentType = (Integer) typeCheck(bundle.get("INTENT_CONTENT_TYPE"), Integer.class, contentType, "Expected a int for the value of INTENT_CONTENT_TYPE");
            // Checked right away, so an unacceptable type stops parsing before the remaining keys
            // are read.
            SdkConsts.assertValidContentType(contentType);

            preferredAudioLanguage = (String) typeCheck(bundle.get("INTENT_PREFERRED_AUDIO_LANGUAGE"), String.class, preferredAudioLanguage, "Expected a String for the value of INTENT_PREFERRED_AUDIO_LANGUAGE");

            preferredTextLanguage = (String) typeCheck(bundle.get("INTENT_PREFERRED_TEXT_LANGUAGE"), String.class, preferredTextLanguage, "Expected a String for the value of INTENT_PREFERRED_TEXT_LANGUAGE");

            // A null entry written by save counts as absent, so the builder keeps its current
            // buffer configuration.
            bufferConfiguration = (BufferConfiguration) typeCheck(bundle.get("INTENT_BUFFER_CONFIGURATION"), BufferConfiguration.class, bufferConfiguration, "Expected a BufferConfiguration for the value of INTENT_BUFFER_CONFIGURATION");

            userID = (String) typeCheck(bundle.get("INTENT_USER_ID"), String.class, userID, "Expected a String for the value of INTENT_USER_ID");

            liveConfiguration = (LiveConfiguration) typeCheck(bundle.get("INTENT_LIVE_CONFIGURATION"), LiveConfiguration.class, liveConfiguration, "Expected a LiveConfiguration for the value of INTENT_LIVE_CONFIGURATION");

            networkConfiguration = (NetworkConfiguration) typeCheck(bundle.get("INTENT_NETWORK_CONFIGURATION"), NetworkConfiguration.class, networkConfiguration, "Expected a NetworkConfiguration for the value of INTENT_NETWORK_CONFIGURATION");

            trickplayConfiguration = (TrickplayConfiguration) typeCheck(bundle.get("INTENT_TRICKPLAY_CONFIGURATION"), TrickplayConfiguration.class, trickplayConfiguration, "Expected a TrickplayConfiguration for the value of INTENT_TRICKPLAY_CONFIGURATION");

            enableTrickplayMode = (Boolean) typeCheck(bundle.get("INTENT_TRICKPLAY_ENABLED"), Boolean.class, enableTrickplayMode, "Expected a boolean for the value of INTENT_TRICKPLAY_ENABLED");

            enableDashEventCallback = (Boolean) typeCheck(bundle.get("INTENT_ENABLE_DASH_EVENT_CALLBACK"), Boolean.class, enableDashEventCallback, "Expected a boolean for the value of INTENT_ENABLE_DASH_EVENT_CALLBACK");

            downloadFolder = (String) typeCheck(bundle.get("INTENT_DOWNLOAD_FOLDER"), String.class, downloadFolder, "Expected a String for the value of INTENT_DOWNLOAD_FOLDER");

            analyticsSessionType = (Integer) typeCheck(bundle.get("INTENT_ANALYTICS_SESSION_TYPE"), Integer.class, analyticsSessionType, "Expected a int for the value of INTENT_ANALYTICS_SESSION_TYPE");

            configurationUrl = (String) typeCheck(bundle.get(INTENT_CONFIGURATION_URL), String.class, configurationUrl, "Expected a String for the value of INTENT_CONFIGURATION_URL");

            id = (String) typeCheck(bundle.get(INTENT_CONFIGURATION_ID), String.class, id, "Expected a String for the value of INTENT_CONFIGURATION_ID");

            if (url != null) {
                // The URL is applied here, through the setter, which rejects an empty string with
                // NullPointerException. A null URL leaves contentUrl as it was.
                contentUrl(url);
            }

            live = (Boolean) typeCheck(bundle.get(INTENT_LIVE), Boolean.class, live, "Expected a boolean for the value of INTENT_LIVE");
            threesixty = (Boolean) typeCheck(bundle.get(INTENT_THREESIXTY), Boolean.class, threesixty, "Expected a boolean for the value of INTENT_THREESIXTY");

            preservePlayerViewSurface = (Boolean) typeCheck(bundle.get("INTENT_PRESERVE_PLAYER_VIEW_SURFACE"), Boolean.class, preservePlayerViewSurface, "Expected a boolean for the value of INTENT_PRESERVE_PLAYER_VIEW_SURFACE");
            preservePlayerResources = (Boolean) typeCheck(bundle.get("INTENT_PRESERVE_PLAYER_RESOURCES"), Boolean.class, preservePlayerResources, "Expected a boolean for the value of INTENT_PRESERVE_PLAYER_RESOURCES");
            pushBlackScreenOnDispose = (Boolean) typeCheck(bundle.get("INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE"), Boolean.class, pushBlackScreenOnDispose, "Expected a boolean for the value of INTENT_PUSH_BLACK_SCREEN_ON_DISPOSE");
            useStandaloneMediaClock = (Boolean) typeCheck(bundle.get("INTENT_USE_STANDALONE_MEDIA_CLOCK"), Boolean.class, useStandaloneMediaClock, "Expected a boolean for the value of INTENT_USE_STANDALONE_MEDIA_CLOCK");
            enableLooping = (Boolean) typeCheck(bundle.get("INTENT_ENABLE_LOOPING"), Boolean.class, enableLooping, "Expected a boolean for the value of INTENT_ENABLE_LOOPING");
            useEth0 = (Boolean) typeCheck(bundle.get("INTENT_USE_ETH0"), Boolean.class, useEth0, "Expected a boolean for the value of INTENT_USE_ETH0");
            videoDecoderFallback = (Boolean) typeCheck(bundle.get("INTENT_VIDEO_DECODER_FALLBACK"), Boolean.class, videoDecoderFallback, "Expected a boolean for the value of INTENT_VIDEO_DECODER_FALLBACK");
            audioDecoderFallback = (Boolean) typeCheck(bundle.get("INTENT_AUDIO_DECODER_FALLBACK"), Boolean.class, audioDecoderFallback, "Expected a boolean for the value of INTENT_AUDIO_DECODER_FALLBACK");
            unsecureDecoderFallback = (Boolean) typeCheck(bundle.get("INTENT_UNSECURE_DECODER_FALLBACK"), Boolean.class, unsecureDecoderFallback, "Expected a boolean for the value of INTENT_UNSECURE_DECODER_FALLBACK");
            allowHlsChunklessPreparation = (Boolean) typeCheck(bundle.get("INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION"), Boolean.class, allowHlsChunklessPreparation, "Expected a boolean for the value of INTENT_ALLOW_HLS_CHUNKLESS_PREPARATION");
            subtitleSubSampleType = (Integer) typeCheck(bundle.get("INTENT_SUBTITLE_SUB_SAMPLE_TYPE"), Integer.class, subtitleSubSampleType, "Expected an integer for the value of INTENT_SUBTITLE_SUB_SAMPLE_TYPE");
            // Read without a range check. get() validates the value before any config is built.
            playlistPreloadMode = (Integer) typeCheck(bundle.get("INTENT_PLAYLIST_PRELOAD_MODE"), Integer.class, playlistPreloadMode, "Expected an integer for the value of INTENT_PLAYLIST_PRELOAD_MODE");


            // Legacy subtitle bundles, sideloaded tracks and thumbnail data are merged into one list
            List<SideloadedTrack> tracks = new ArrayList<>();
            // The merged list starts empty, so sideloaded tracks already on the builder are
            // dropped. The resulting order is legacy subtitle entries, then the sideloaded list,
            // then thumbnail data last.
            Collection<Bundle> bundles = (Collection<Bundle>) typeCheck(bundle.get("INTENT_SUBTITLE_BUNDLE_ARRAYLIST"), ArrayList.class, Collections.EMPTY_LIST, "Expected an ArrayList of Bundle for the value of INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
            // A missing key yields an empty list, so the loop does nothing. Elements are cast to
            // Bundle as they are read, and a non-Bundle element throws ClassCastException.
            for (Bundle b : bundles) {
                String subtitleUrl = (String) typeCheck(b.get("INTENT_SUBTITLE_URL"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_URL");
                String mime = (String) typeCheck(b.get("INTENT_SUBTITLE_MIME_TYPE"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_MIME_TYPE");
                String language = (String) typeCheck(b.get("INTENT_SUBTITLE_LANGUAGE"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_LANGUAGE");
                String name = (String) typeCheck(b.get("INTENT_SUBTITLE_NAME"), String.class, null, "Expected a String for the value of INTENT_SUBTITLE_NAME");

                // URL and MIME type are required for each legacy entry, while language and name
                // may be null. An entry with only a URL throws on the missing MIME type.
                if (subtitleUrl == null) {
                    throw new NullPointerException("null subtitle URL not permitted!");
                }
                if (mime == null) {
                    throw new NullPointerException("null subtitle mime type not permitted!");
                }
                // Legacy entries keep their original order in the merged list.
                tracks.add(new SideloadedTrack.SubtitleBuilder().label(name).mimeType(mime).url(subtitleUrl).language(language).get());
            }

            // Appended after the legacy subtitles. Like the codec list, only the container type is
            // checked, not its elements.
            ArrayList<SideloadedTrack> subs = (ArrayList<SideloadedTrack>) typeCheck(bundle.get("INTENT_SIDELOADED_TRACKS_ARRAYLIST"), ArrayList.class, null, "Expected an ArrayList of SideloadedTrack for the value of INTENT_SIDELOADED_TRACKS_ARRAYLIST");
            if (subs != null) {
                tracks.addAll(subs);
            }

            // Thumbnail data has to be added as a sideloaded track here
            ThumbnailDataTrack data = (ThumbnailDataTrack) typeCheck(bundle.get("com.branovex.thumbnail.data"), ThumbnailDataTrack.class, null, "Expected a ThumbnailDataTrack for the value of SdkConsts.INTENT_THUMBNAILS_DATA");
            if (data != null) {
                // The thumbnail entry is converted into a SideloadedTrack built from the grid
                // size, URL, time value and type, and is always added last.
                tracks.add(new SideloadedTrack.ThumbnailBuilder().gridWidth(data.getGridWidth()).gridHeight(data.getGridHeight()).url(data.getUrl()).intervalMs(data.getTimeMs()).thumbnailType(data.getType()).get());
            }

            // Replaces whatever list sideloadedTracks() or an earlier fromBundle call left on the
            // builder.
            this.sideloadedTracks = new ArrayList<>(tracks);

            // Meta data handling
            this.metaData = new Bundle();
            // The entries go into a new Bundle, so the builder does not keep the caller's metadata
            // Bundle itself. A missing key leaves an empty Bundle rather than null, which also
            // clears any metadata set earlier.
            this.metaData.putAll((Bundle) typeCheck(bundle.get(INTENT_METADATA), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_METADATA"));

            // Legacy query and header bundles apply to both content and segment requests
            this.contentParameters = new Bundle();
            this.segmentParameters = new Bundle();
            this.contentQueryParameters = new Bundle();
            this.segmentQueryParameters = new Bundle();

            // Legacy bundles are merged first so that newer keys override them. Trace: header
            // "A"="1" in the legacy bundle and "A"="2" in INTENT_CONTENT_PARAMETERS ends as "2"
            // for content requests and "1" for segment requests.
            Bundle oldQueryParams = (Bundle) typeCheck(bundle.get("INTENT_QUERY_PARAMS_BUNDLE"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_QUERY_PARAMS_BUNDLE");
            Bundle oldHeaderParams = (Bundle) typeCheck(bundle.get("INTENT_HEADER_PARAMS_BUNDLE"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_HEADER_PARAMS_BUNDLE");
            // Legacy headers go into both content and segment parameters, and legacy query values
            // go into both query Bundles.
            contentParameters.putAll(oldHeaderParams);
            segmentParameters.putAll(oldHeaderParams);
            contentQueryParameters.putAll(oldQueryParams);
            segmentQueryParameters.putAll(oldQueryParams);

            // Process new fields if they exist
            contentParameters.putAll((Bundle) typeCheck(bundle.get("INTENT_CONTENT_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_CONTENT_PARAMETERS"));
            segmentParameters.putAll((Bundle) typeCheck(bundle.get("INTENT_SEGMENT_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_SEGMENT_PARAMETERS"));
            contentQueryParameters.putAll((Bundle) typeCheck(bundle.get("INTENT_CONTENT_QUERY_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_CONTENT_QUERY_PARAMETERS"));
            segmentQueryParameters.putAll((Bundle) typeCheck(bundle.get("INTENT_SEGMENT_QUERY_PARAMETERS"), Bundle.class, Bundle.EMPTY, "Expected a Bundle for the value of INTENT_SEGMENT_QUERY_PARAMETERS"));
            // The fallback is null, not the current value, so analytics metadata set on the
            // builder before this call is cleared when the key is absent.
            analyticsMetaData = (AnalyticsMetaData) typeCheck(bundle.get("INTENT_ANALYTICS_DATA"), AnalyticsMetaData.class, null, "Expected a AnalyticsMetaData for the value of SdkConsts.INTENT_ANALYTICS_DATA");

            audioAttributes = (AudioAttributes) typeCheck(bundle.get("INTENT_AUDIO_ATTRIBUTES"), AudioAttributes.class, audioAttributes, "Expected a AudioAttributes for the value of SdkConsts.INTENT_AUDIO_ATTRIBUTES");
            // Defaults to the current mode's name, so a missing key keeps that mode. A string that
            // names no AudioFocusMode constant is rethrown with the bad value in the message.
            String audioFocusModeName = (String) typeCheck(bundle.get("INTENT_AUDIO_FOCUS_MODE"), String.class, audioFocusMode.name(), "Expected a String for the value of SdkConsts.INTENT_AUDIO_FOCUS_MODE");
            try {
                audioFocusMode = AudioFocusMode.valueOf(audioFocusModeName);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Unknown audio focus mode: " + audioFocusModeName, exception);
            }

            adSchedule = (AdSchedule) typeCheck(bundle.get("INTENT_AD_SCHEDULE"), AdSchedule.class, adSchedule, "Expected a AdSchedule for the value of SdkConsts.INTENT_AD_SCHEDULE");

            videoFilterConfiguration = (VideoFilterConfiguration) typeCheck(bundle.get("INTENT_VIDEO_FILTER"), VideoFilterConfiguration.class, videoFilterConfiguration, "Expected a VideoFilterConfiguration for the value of SdkConsts.INTENT_VIDEO_FILTER");

            // A null stays null here and becomes the default only inside the PlayerConfig
            // constructor.
            metadataConfiguration = (MetadataConfiguration) typeCheck(bundle.get("INTENT_METADATA_CONFIGURATION"), MetadataConfiguration.class, metadataConfiguration, "Expected a MetadataConfigurationConfiguration for the value of SdkConsts.INTENT_METADATA_CONFIGURATION");

            return this;
        }

        /**
         * Use all field values from an existing player configuration.
         *
         * @param other the configuration to copy all values from
         * @return this builder
         */
        @NonNull
        public Builder fromConfig(@NonNull PlayerConfig other) {
            // Copies every field with no validation, including the derived contentType, the
            // adjusted fallback flags and the unchecked preload mode of the source.
            if (other == null) {
                throw new NullPointerException("Null PlayerConfig not permitted!");
            }
            positionUs = other.positionUs;
            clippingStartUs = other.clippingStartUs;
            clippingEndUs = other.clippingEndUs;
            subtitlesTrackGroupIndex = other.subtitlesTrackGroupIndex;
            subtitlesTrackIndex = other.subtitlesTrackIndex;
            audioTrackGroupIndex = other.audioTrackGroupIndex;
            audioTrackIndex = other.audioTrackIndex;
            volume = other.volume;
            pauseOnHdmiDisconnected = other.pauseOnHdmiDisconnected;
            videoTrackGroupIndex = other.videoTrackGroupIndex;
            abrConfiguration = other.abrConfiguration;
            bufferConfiguration = other.bufferConfiguration;
            mergeVideoTracks = other.mergeVideoTracks;
            enableWorkaroundEveryVideoFrameIsSyncFrame = other.enableWorkaroundEveryVideoFrameIsSyncFrame;
            clipPeriods = other.clipPeriods;
            forceInStreamDrmInitData = other.forceInStreamDrmInitData;
            videoCodecFilter = other.videoCodecFilter;
            audioCodecFilter = other.audioCodecFilter;
            // The codec infos go into a new mutable ArrayList, which lets videoCodec, audioCodec
            // and mediaCodecInfos append to them afterwards.
            preferredCodecInfos = new ArrayList<>(other.preferredCodecInfos);
            videoSizeFilter = other.videoSizeFilter;
            downloadFolder = other.downloadFolder;
            enableTunneling = other.enableTunneling;
            enableTunnelingWithoutAudio = other.enableTunnelingWithoutAudio;
            analyticsSessionType = other.analyticsSessionType;
            userID = other.userID;
            liveConfiguration = other.liveConfiguration;
            networkConfiguration = other.networkConfiguration;
            trickplayConfiguration = other.trickplayConfiguration;
            enableTrickplayMode = other.enableTrickplayMode;
            enableDashEventCallback = other.enableDashEventCallback;
            adRequest = other.adRequest;
            enableAdSpeedUp = other.enableAdSpeedUp;
            restoreSpeed = other.restoreSpeed;
            configurationUrl = other.configurationUrl;
            id = other.id;
            contentUrl = other.contentUrl;
            // The already resolved type is copied. get() will not guess again even if contentUrl
            // is later changed to a URL of another format.
            contentType = other.contentType;
            autoPlay = other.autoPlay;
            live = other.live;
            threesixty = other.threesixty;
            preferredTextLanguage = other.preferredTextLanguage;
            preferredAudioLanguage = other.preferredAudioLanguage;
            // The builder never adds to this list in place, only replaces it, so holding the
            // config's read-only list is enough. The PlayerConfig constructor wraps it again.
            sideloadedTracks = other.sideloadedTracks;
            metaData = other.metaData;
            contentParameters = other.contentParameters;
            segmentParameters = other.segmentParameters;
            contentQueryParameters = other.contentQueryParameters;
            segmentQueryParameters = other.segmentQueryParameters;
            drmConfiguration = other.drmConfiguration;
            preservePlayerViewSurface = other.preservePlayerViewSurface;
            preservePlayerResources = other.preservePlayerResources;
            pushBlackScreenOnDispose = other.pushBlackScreenOnDispose;
            useStandaloneMediaClock = other.useStandaloneMediaClock;
            enableLooping = other.enableLooping;
            analyticsMetaData = other.analyticsMetaData;
            audioAttributes = other.audioAttributes;
            audioFocusMode = other.audioFocusMode;
            adSchedule = other.adSchedule;
            videoFilterConfiguration = other.videoFilterConfiguration;
            metadataConfiguration = other.metadataConfiguration;
            useEth0 = other.useEth0;
            // These arrive already adjusted. The constructor only ever clears fallback flags, so a
            // copied false stays false, and a true set later by a setter is cleared again if a
            // preferred decoder of that kind remains.
            videoDecoderFallback = other.videoDecoderFallback;
            audioDecoderFallback = other.audioDecoderFallback;
            unsecureDecoderFallback = other.unsecureDecoderFallback;
            allowHlsChunklessPreparation = other.allowHlsChunklessPreparation;
            subtitleSubSampleType = other.subtitleSubSampleType;
            // Copied without a range check; it was validated when the source config was built.
            playlistPreloadMode = other.playlistPreloadMode;
            return this;
        }

        /**
         * Position in microseconds to start playback.
         * <p>
         * Default: 0.
         */
        @NonNull
        public Builder positionUs(long positionUs) {
            // Stored as given, with no check against the clipping bounds or the media duration.
            this.positionUs = positionUs;
            return this;
        }

        /**
         * Start position in microseconds for clipping.
         * <p>
         * Default: unset.
         */
        @NonNull
        public Builder clippingStartUs(long clippingStartUs) {
            this.clippingStartUs = clippingStartUs;
            return this;
        }

        /**
         * End position in microseconds for clipping.
         * <p>
         * Default: unset.
         */
        @NonNull
        public Builder clippingEndUs(long clippingEndUs) {
            this.clippingEndUs = clippingEndUs;
            return this;
        }

        /**
         * Subtitle group track index to start playback with.
         * <p>
         * Default: -2.
         */
        @NonNull
        public Builder subtitlesTrackGroupIndex(int subtitlesTrackGroupIndex) {
            this.subtitlesTrackGroupIndex = subtitlesTrackGroupIndex;
            return this;
        }

        /**
         * Subtitle track index to start playback with.
         * <p>
         * Default: -1.
         */
        @NonNull
        public Builder subtitlesTrackIndex(int subtitlesTrackIndex) {
            this.subtitlesTrackIndex = subtitlesTrackIndex;
            return this;
        }

        /**
         * Audio group track index to start playback with.
         * <p>
         * Default: -2.
         */
        @NonNull
        public Builder audioTrackGroupIndex(int audioTrackGroupIndex) {
            this.audioTrackGroupIndex = audioTrackGroupIndex;
            return this;
        }

        /**
         * Audio track index to start playback with.
         * <p>
         * Default: 0.
         */
        @NonNull
        public Builder audioTrackIndex(int audioTrackIndex) {
            this.audioTrackIndex = audioTrackIndex;
            return this;
        }

        /**
         * The volume to start playback with.
         * <p>
         * Default: 1.f.
         */
        @NonNull
        public Builder volume(float volume) {
            // Not clamped, so any float, including one above 1, is kept as given.
            this.volume = volume;
            return this;
        }

        /**
         * Pause playback when HDMI is disconnected and resume playback when HDMI is connected.
         * <p>
         * Default: {@link PlayerSDK#PAUSE_ON_HDMI_DISCONNECTED}.
         */
        @NonNull
        public Builder pauseOnHdmiDisconnected(boolean pauseOnHdmiDisconnected) {
            this.pauseOnHdmiDisconnected = pauseOnHdmiDisconnected;
            return this;
        }

        /**
         * Video group track index to start playback with.
         * <p>
         * Default: -2.
         */
        @NonNull
        public Builder videoTrackGroupIndex(int videoTrackGroupIndex) {
            this.videoTrackGroupIndex = videoTrackGroupIndex;
            return this;
        }

        /**
         * The ABR configuration.
         */
        @NonNull
        public Builder abrConfiguration(AbrConfiguration val) {
            // Null is allowed and is the default.
            this.abrConfiguration = val;
            return this;
        }

        /**
         * The buffer configuration.
         */
        @NonNull
        public Builder bufferConfiguration(BufferConfiguration val) {
            bufferConfiguration = val;
            return this;
        }

        /**
         * Whether or not to merge all available video tracks into a single selectable/un-selectable group in the player's API.
         *
         * Default {@link PlayerSDK#MERGE_VIDEO_TRACKS}.
         */
        @NonNull
        public Builder mergeVideoTracks(boolean val) {
            mergeVideoTracks = val;
            return this;
        }

        /**
         * Clip periods, only set if you are sure what you are doing.
         * <p>
         * Default: {@link PlayerSDK#CLIP_PERIODS}.
         */
        @NonNull
        public Builder clipPeriods(boolean clipPeriods) {
            this.clipPeriods = clipPeriods;
            return this;
        }

        /**
         * Force the use of in-stream DRM init data.
         * <p>
         * Default: {@link PlayerSDK#FORCE_IN_STREAM_DRM_INIT_DATA}.
         */
        @NonNull
        public Builder forceInStreamDrmInitData(boolean forceInStreamDrmInitData) {
            this.forceInStreamDrmInitData = forceInStreamDrmInitData;
            return this;
        }

        /**
         * Enables/disables a workaround for live streaming scenario where every video
         * frame is also a sync frame.
         *
         * Default {@link PlayerSDK#ENABLE_WORKAROUND_EVERY_VIDEO_FRAME_IS_SYNC_FRAME}.
         */
        @NonNull
        public Builder enableWorkaroundEveryVideoFrameIsSyncFrame(boolean val) {
            enableWorkaroundEveryVideoFrameIsSyncFrame = val;
            return this;
        }

        /**
         * Set a Video codec filter.
         * <p>
         * Default: {@link PlayerSDK#VIDEO_CODEC_FILTER}.
         */
        @NonNull
        public Builder videoCodecFilter(int videoCodecFilter) {
            this.videoCodecFilter = videoCodecFilter;
            return this;
        }

        /**
         * Set an Audio codec filter.
         * <p>
         * Default: {@link PlayerSDK#AUDIO_CODEC_FILTER}.
         */
        @NonNull
        public Builder audioCodecFilter(int audioCodecFilter) {
            this.audioCodecFilter = audioCodecFilter;
            return this;
        }

        /**
         * Add preferred MediaCodecInfo's, in order of priority.
         * @param mediaCodecInfos the MediaCodecInfo list.
         */
        @NonNull
        public Builder mediaCodecInfos(ArrayList<MediaCodecInfo> mediaCodecInfos) {
            // Appends rather than replaces, so repeated calls build up entries in priority order.
            // A null argument throws NullPointerException from addAll.
            if (this.preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            this.preferredCodecInfos.addAll(mediaCodecInfos);
            return this;
        }

        /**
         * Add a preferred video decoder.
         * @param codecName video codec name.
         */
        @NonNull
        public Builder videoCodec(@Nullable String codecName) {
            if (this.preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            // A video entry makes the PlayerConfig constructor clear videoDecoderFallback,
            // whatever videoDecoderFallback(true) set. A null codec name is stored as given.
            this.preferredCodecInfos.add(new MediaCodecInfo("video", codecName));
            return this;
        }

        /**
         * Add a preferred audio decoder.
         * @param codecName audio codec name.
         */
        @NonNull
        public Builder audioCodec(@Nullable String codecName) {
            if (this.preferredCodecInfos == null) {
                preferredCodecInfos = new ArrayList<>();
            }
            // An audio entry clears audioDecoderFallback at build time in the same way.
            this.preferredCodecInfos.add(new MediaCodecInfo("audio", codecName));
            return this;
        }

        /**
         * Set the video size filter.
         * <p>
         * Default: {@link PlayerSDK#VIDEO_SIZE_FILTER}.
         */
        @NonNull
        public Builder videoSizeFilter(Point videoSizeFilter) {
            this.videoSizeFilter = videoSizeFilter;
            return this;
        }

        /**
         * Location for a download folder.
         */
        @NonNull
        public Builder downloadFolder(String downloadFolder) {
            this.downloadFolder = downloadFolder;
            return this;
        }

        /**
         * Will enable tunneling mode on supported Android versions.
         * <p>
         * Default: false.
         */
        @NonNull
        public Builder enableTunneling(boolean enableTunneling) {
            // Stored independently of enableTunnelingWithoutAudio; nothing here makes one flag
            // imply the other.
            this.enableTunneling = enableTunneling;
            return this;
        }

        /**
         * Will enable tunneling without audio mode on supported Android versions.
         * <p>
         * Default: false.
         */
        @NonNull
        public Builder enableTunnelingWithoutAudio(boolean enableTunnelingWithoutAudio) {
            this.enableTunnelingWithoutAudio = enableTunnelingWithoutAudio;
            return this;
        }

        /**
         * Select the preferred analytics session type.
         * <p>
         * Default: 0.
         */
        @NonNull
        public Builder analyticsSessionType(int type) {
            this.analyticsSessionType = type;
            return this;
        }

        /**
         * Unique ID for the user.
         */
        @NonNull
        public Builder userID(String userID) {
            this.userID = userID;
            return this;
        }

        /**
         * Live configuration.
         */
        @NonNull
        public Builder liveConfiguration(LiveConfiguration liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        /**
         * Network configuration.
         */
        @NonNull
        public Builder networkConfiguration(@NonNull NetworkConfiguration configuration) {
            this.networkConfiguration = configuration;
            return this;
        }

        /**
         * Trickplay configuration.
         */
        @NonNull
        public Builder trickplayConfiguration(TrickplayConfiguration configuration) {
            this.trickplayConfiguration = configuration;
            return this;
        }

        /**
         * Enable trickplay mode.
         */
        @NonNull
        public Builder enableTrickplayMode(boolean enable) {
            this.enableTrickplayMode = enable;
            return this;
        }

        /**
         * Enable dash interstitials callback.
         */
        @NonNull
        public Builder enableDashEventCallback(boolean enable) {
            this.enableDashEventCallback = enable;
            return this;
        }

        /**
         * The ad request.
         */
        @NonNull
        public Builder adRequest(AdRequest val) {
            // fromBundle uses a non-null ad request to accept a missing URL. Through this setter
            // it does not affect URL checks, since both public construction paths have already
            // handled the URL.
            this.adRequest = val;
            return this;
        }

        /**
         * Enable ad speed-up.
         */
        @NonNull
        public Builder enableAdSpeedUp(boolean enable) {
            this.enableAdSpeedUp = enable;
            return this;
        }

        /**
         * Restore video speed after an ad that uses speedup.
         */
        @NonNull
        public Builder restoreSpeed(boolean restoreSpeed) {
            this.restoreSpeed = restoreSpeed;
            return this;
        }

        /**
         * Configuration url.
         */
        @NonNull
        public Builder configurationUrl(String configurationUrl) {
            this.configurationUrl = configurationUrl;
            return this;
        }

        /**
         * Configuration id.
         */
        @NonNull
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Url of the content.
         *
         * @throws NullPointerException if the url is null or empty
         */
        @NonNull
        public Builder contentUrl(@NonNull String contentUrl) {
            // Empty strings are rejected along with null, both with NullPointerException, so
            // guessFormat never receives an empty URL from here.
            if (contentUrl == null || contentUrl.isEmpty()) {
                throw new NullPointerException("Content url cannot be null or empty.");
            }
            this.contentUrl = contentUrl;
            return this;
        }

        /**
         * Type of the content to decode. If not set, it is guessed from the url on {@link #get()}.
         */
        @NonNull
        public Builder contentType(int contentType) {
            // Any int is stored. -1 asks get() to guess the type, and other values are not checked
            // here, unlike the fromBundle path, which calls SdkConsts.assertValidContentType.
            this.contentType = contentType;
            return this;
        }

        /**
         * Whether the media playback should start automatically as soon as the player is ready.
         * <p>
         * Default: true.
         */
        @NonNull
        public Builder autoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * Whether we are playing a live stream or not.
         * <p>
         * Default: false.
         */
        @NonNull
        public Builder live(boolean live) {
            // Stored independently of liveConfiguration, which keeps its own value whatever this
            // flag is.
            this.live = live;
            return this;
        }

        /**
         * Whether the content is a 360 degree video.
         * <p>
         * Default: false.
         */
        @NonNull
        public Builder threesixty(boolean threesixty) {
            this.threesixty = threesixty;
            return this;
        }

        /**
         * Language to be used for automatically selected subtitles.
         */
        @NonNull
        public Builder preferredTextLanguage(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
            return this;
        }

        /**
         * Language to be used for automatically selected audio tracks.
         */
        @NonNull
        public Builder preferredAudioLanguage(String preferredAudioLanguage) {
            this.preferredAudioLanguage = preferredAudioLanguage;
            return this;
        }

        /**
         * Sideloaded tracks.
         */
        @NonNull
        public Builder sideloadedTracks(ArrayList<SideloadedTrack> sideloadedTracks) {
            // Null is allowed and becomes an empty list in the built PlayerConfig. The list
            // replaces any tracks set before rather than adding to them.
            this.sideloadedTracks = sideloadedTracks;
            return this;
        }

        /**
         * Global metadata for the current media content.
         */
        @NonNull
        public Builder metaData(Bundle metaData) {
            // Stored as given. Only fromBundle copies metadata into a new Bundle.
            this.metaData = metaData;
            return this;
        }


        /**
         * Similar to {@link #segmentParameters(Bundle)} but for content requests.
         */
        @NonNull
        public Builder contentParameters(Bundle contentParameters) {
            this.contentParameters = contentParameters;
            return this;
        }

        /**
         * Parameters for segment requests.
         */
        @NonNull
        public Builder segmentParameters(Bundle segmentParameters) {
            this.segmentParameters = segmentParameters;
            return this;
        }

        /**
         * Query parameters for segment requests.
         */
        @NonNull
        public Builder segmentQueryParameters(Bundle segmentQueryParameters) {
            // Replaces rather than merges. Merging legacy and new parameter Bundles happens only
            // in fromBundle.
            this.segmentQueryParameters = segmentQueryParameters;
            return this;
        }

        /**
         * Query parameters for the content.
         */
        @NonNull
        public Builder contentQueryParameters(Bundle contentQueryParameters) {
            this.contentQueryParameters = contentQueryParameters;
            return this;
        }

        /**
         * DRM configuration for the player, used for playing encrypted content.
         */
        @NonNull
        public Builder drmConfiguration(DrmConfiguration drmConfiguration) {
            // Null by default. equals compares it with Util.areEqual, so two configs with no DRM
            // configuration are equal on this field.
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        /**
         * Whether to preserve the surface that is rendering the content.
         */
        @NonNull
        public Builder preservePlayerViewSurface(boolean value) {
            this.preservePlayerViewSurface = value;
            return this;
        }

        /**
         * Preserve certain resources when {@link Player} is disposed.
         */
        @NonNull
        public Builder preservePlayerResources(boolean value) {
            this.preservePlayerResources = value;
            return this;
        }

        /**
         * Whether to fill the surface with transparent black when the player is being disposed.
         * <p>
         * Default: false.
         */
        @NonNull
        public Builder pushBlackScreenOnDispose(boolean value) {
            this.pushBlackScreenOnDispose = value;
            return this;
        }

        /**
         * Whether to disable using Exoplayer's default system clock and instead use a player-level clock instance.
         * <p>
         * Default: False.
         */
        @NonNull
        public Builder useStandaloneMediaClock(boolean value) {
            this.useStandaloneMediaClock = value;
            return this;
        }

        /**
         * Whether to loop content playback instead of stopping at the end when the content is finishing.
         */
        @NonNull
        public Builder enableLooping(boolean enableLooping) {
            this.enableLooping = enableLooping;
            return this;
        }

        /**
         * Set the metadata related to the media item. This metadata is built by partner and send into sdk
         * in order to improve analytics data.
         */
        @NonNull
        public Builder analyticsMetaData(AnalyticsMetaData analyticsMetaData) {
            // Unlike most fields, fromBundle resets this to null when its key is missing, so call
            // this after fromBundle if both are used.
            this.analyticsMetaData = analyticsMetaData;
            return this;
        }




        /**
         * Audio attributes used to customize the sdk behaviour according to user purposes.
         */
        @NonNull
        public Builder audioAttributes(AudioAttributes audioAttributes) {
            // get() checks this against audioFocusMode. Passing
            // SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED skips that check entirely.
            this.audioAttributes = audioAttributes;
            return this;
        }

        /**
         * Configure the player's audio focus strategy.
         *
         * With {@link AudioFocusMode#MANAGED}, audio usages that are not supported by the focus
         * manager fail fast in {@link Builder#get()}.
         *
         * The {@link AudioFocusMode#DISABLED} mode applies the configured audio attributes without
         * requesting audio focus.
         *
         * @param audioFocusMode the requested focus strategy.
         * @return the builder.
         */
        @NonNull
        public Builder audioFocusMode(@NonNull AudioFocusMode audioFocusMode) {
            // Rejects null because save, hashCode and writeToParcel all dereference this field
            // without checking.
            if (audioFocusMode == null) {
                throw new NullPointerException("Null AudioFocusMode not permitted!");
            }
            this.audioFocusMode = audioFocusMode;
            return this;
        }

        /**
         * Set ad schedule.
         */
        @NonNull
        public Builder adSchedule(AdSchedule adSchedule) {
            this.adSchedule = adSchedule;
            return this;
        }

        /**
         * Set video filter configuration.
         */
        @NonNull
        public Builder videoFilterConfiguration(VideoFilterConfiguration videoFilterConfiguration) {
            this.videoFilterConfiguration = videoFilterConfiguration;
            return this;
        }

        /**
         * Configure special metadata extraction.
         *
         * @param configuration The configuration to use. {@code null} uses the default configuration.
         * @return This Builder.
         */
        @NonNull
        public Builder metadataConfiguration(@Nullable MetadataConfiguration configuration) {
            this.metadataConfiguration = configuration;
            return this;
        }

        /**
         * Whether to use the ETH0 interface. Default is true.
         */
        @NonNull
        public Builder useEth0(boolean useEth0) {
            this.useEth0 = useEth0;

            return this;
        }

        /**
         * Configure whether to allow video decoder fallback. Default is
         * {@link PlayerSDK#ENABLE_VIDEO_DECODER_FALLBACK}
         */
        @NonNull
        public Builder videoDecoderFallback(boolean value) {
            // A preferred video decoder added through videoCodec or mediaCodecInfos overrides a
            // true value here when the config is built.
            this.videoDecoderFallback = value;
            return this;
        }

        /**
         * Configure whether to allow audio decoder fallback. Default is
         * {@link PlayerSDK#ENABLE_AUDIO_DECODER_FALLBACK}.
         */
        @NonNull
        public Builder audioDecoderFallback(boolean value) {
            this.audioDecoderFallback = value;
            return this;
        }

        /**
         * Configure whether to allow unsecure decoder fallback. Default is
         * {@link PlayerSDK#ENABLE_UNSECURE_DECODER_FALLBACK}
         */
        @NonNull
        public Builder unsecureDecoderFallback(boolean value) {
            // Preferred codec infos never change this flag, unlike the video and audio fallbacks.
            this.unsecureDecoderFallback = value;
            return this;
        }

        /**
         * Enables chunkless preparation for HLS.
         * <p>
         * Default: true.
         */
        @NonNull
        public Builder allowHlsChunklessPreparation(boolean value) {
            this.allowHlsChunklessPreparation = value;
            return this;
        }

        /**
         * Sets the sub-sample type for subtitles.
         * <p>
         * Default: 2.
         */
        @NonNull
        public Builder subtitleSubSampleType(int subtitleSubSampleType) {
            // Any int is accepted and passed through unchanged.
            this.subtitleSubSampleType = subtitleSubSampleType;
            return this;
        }

        /**
         * Configures how playlist-backed content is preloaded before playback.
         * <p>
         * Supported values are 0, 1 and 2. Default: 0.
         *
         * @param playlistPreloadMode the playlist preload mode.
         * @return this builder.
         * @throws IllegalArgumentException if the mode is not supported
         */
        @NonNull
        public Builder playlistPreloadMode(int playlistPreloadMode) {
            // Checked immediately, so an unsupported value fails here at the call rather than
            // later in get().
            this.playlistPreloadMode = PlayerConfig.validatePlaylistPreloadMode(playlistPreloadMode);
            return this;
        }

        /**
         * True only when the attributes equal SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED. In that
         * case get() skips the managed-usage check altogether, whatever the focus mode.
         */
        private boolean usesDeprecatedAudioFocusDisabledAttributes() {
            return SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED.equals(audioAttributes);
        }

        private void validateAudioFocusConfiguration() {
            // Only MANAGED mode with non-null attributes is checked. DISABLED mode, or null
            // attributes, always pass.
            if (audioFocusMode == AudioFocusMode.MANAGED && audioAttributes != null) {
                int audioUsage = audioAttributes.getUsage();
                // Trace: attributes whose usage AudioFocusCoordinator rejects, combined with the
                // default MANAGED mode, make get() throw IllegalArgumentException before any
                // config is built.
                if (!AudioFocusCoordinator.supportsManagedUsage(audioUsage)) {
                    throw new IllegalArgumentException("Managed audio focus does not support audio usage " + audioUsage + ". Use AudioFocusMode.DISABLED to apply these audio attributes without requesting focus.");
                }
            }
        }

        /**
         * Returns the PlayerConfig instance that has been built by copying values.
         *
         * @return the PlayerConfig with all provided values.
         * @throws IllegalArgumentException If the content type could not be determined automatically.
         */
        @NonNull
        public PlayerConfig get() {
            // The steps run in order: audio focus check, preload mode check, content type guess,
            // construction. A failure at any step throws before the next, and nothing has been
            // built at that point.
            if (!usesDeprecatedAudioFocusDisabledAttributes()) {
                validateAudioFocusConfiguration();
            }
            // Called only for its exception, since fromBundle can leave an unchecked value; the
            // return value is ignored.
            PlayerConfig.validatePlaylistPreloadMode(playlistPreloadMode);
            // Guessing happens only while the type is still -1 and a URL exists, so a null URL
            // from an ad-driven bundle keeps -1. The guessed value is written back into this
            // builder, so a later get() does not guess again.
            if (contentType == -1 && contentUrl != null) {
                contentType = guessFormat(contentUrl);
                if (contentType == -1) {
                    throw new IllegalArgumentException("Unable to determine the content format from '" + contentUrl + "'. Please specify the format explicitly");
                }
            }
            // The constructor may clear this builder's video or audio fallback flags as a side
            // effect.
            return new PlayerConfig(this);
        }
    }

    /**
     * Accepts the playlist preload modes 0, 1 and 2.
     *
     * @throws IllegalArgumentException for any other value
     */
    private static int validatePlaylistPreloadMode(int value) {
        // Shared by the setter, get() and both PlayerConfig constructors. It returns its input
        // unchanged so callers can assign the result directly: 1 comes back as 1, and 3 throws.
        switch (value) {
            case 0:
            case 1:
            case 2:
                return value;
            default:
                throw new IllegalArgumentException("Unsupported playlist preload mode: " + value);
        }
    }

}
