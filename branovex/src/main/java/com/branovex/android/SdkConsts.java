/*
 * Constants shared across the SDK: the DRM system ids, the defaults a new PlayerConfig and
 * PlayerController start from (buffer, live, network, trick play, audio attributes, video
 * filters, ad schedule), the Bundle keys of the public config, and the helpers that turn the
 * numeric codes of content types, media types, selection reasons and filter reasons into text.
 * Content types are 0 DASH, 1 HLS, 2 Smooth Streaming, 3 progressive, 4 IPTV, 5 hybrid ads,
 * 6 GStreamer, and -1 for a type still to be guessed from the URL.
 */
package com.branovex.android;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.AdSchedule;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.player.AudioAttributes;
import com.branovex.android.player.BufferConfiguration;
import com.branovex.android.player.LiveConfiguration;
import com.branovex.android.player.TrickplayConfiguration;
import com.branovex.android.player.VideoFilterConfiguration;
import com.branovex.media3.common.C;

import java.util.UUID;

/**
 * SDK wide constants.
 */
public final class SdkConsts {

    private SdkConsts() {
    }

    /** DRM system id of Widevine. */
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    /** DRM system id of PlayReady. */
    public static final UUID PLAYREADY_UUID = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
    /** DRM system id of WisePlay. */
    public static final UUID WISEPLAY_UUID = new UUID(0x3D5E6D359B9A41E8L, 0xB843DD3C6E72C42CL);
    /** System id of the common PSSH box (W3C common encryption). */
    public static final UUID COMMON_PSSH_UUID = new UUID(0x1077EFECC0B24D02L, 0xACE33C1E52E2FB4BL);

    // Bundle keys of the PlayerConfig

    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_THUMBNAILS_DATA = "com.branovex.thumbnail.data";
    public static final String INTENT_ANALYTICS_DATA = "INTENT_ANALYTICS_DATA";
    public static final String INTENT_AUDIO_ATTRIBUTES = "INTENT_AUDIO_ATTRIBUTES";
    public static final String INTENT_AUDIO_FOCUS_MODE = "INTENT_AUDIO_FOCUS_MODE";
    public static final String INTENT_AD_SCHEDULE = "INTENT_AD_SCHEDULE";
    public static final String INTENT_VIDEO_FILTER = "INTENT_VIDEO_FILTER";
    public static final String INTENT_METADATA_CONFIGURATION = "INTENT_METADATA_CONFIGURATION";

    // Defaults

    @NonNull
    public static final BufferConfiguration DEFAULT_BUFFER_CONFIGURATION = new BufferConfiguration.Builder().get();
    @NonNull
    public static final LiveConfiguration DEFAULT_LIVE_CONFIGURATION = new LiveConfiguration.Builder().get();
    /**
     * Network settings of downloads and other SDK requests outside a player.
     */
    @NonNull
    public static final NetworkConfiguration DEFAULT_NETWORK_CONFIGURATION = new NetworkConfiguration();
    /**
     * Network settings a player starts with.
     */
    @NonNull
    public static final NetworkConfiguration DEFAULT_PLAYER_NETWORK_CONFIGURATION = new NetworkConfiguration.Builder().get();
    @NonNull
    public static final TrickplayConfiguration DEFAULT_PLAYER_TRICKPLAY_CONFIGURATION = new TrickplayConfiguration();
    /**
     * Media playback: content type unknown (0), no flags, usage media (1).
     */
    @NonNull
    public static final AudioAttributes DEFAULT_AUDIO_ATTRIBUTES = new AudioAttributes(0, 0, 1);
    /**
     * Marker attributes that switch audio focus handling off; their usage (-1) is not a valid
     * one, so they are never applied to the engine.
     */
    @NonNull
    public static final AudioAttributes AUDIO_ATTRIBUTES_FOCUS_DISABLED = new AudioAttributes(0, 0, -1);
    /**
     * No client side ad schedule.
     */
    @Nullable
    public static final AdSchedule DEFAULT_AD_SCHEDULE = null;
    /**
     * Marker video size filter: no fixed maximum size, the video filter configuration applies.
     */
    @NonNull
    public static final Point VIDEO_SIZE_FILTER_AUTO = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * No size limit; qualities larger than the viewport are filtered.
     */
    @NonNull
    public static final VideoFilterConfiguration VIDEO_FILTER_AUTO = new VideoFilterConfiguration.Builder()
            .enableViewportFilter(true)
            .get();

    /**
     * Throws IllegalArgumentException unless the content type is -1 (guess) or one of 0 to 6.
     */
    public static void assertValidContentType(int contentType) {
        if (contentType < -1 || contentType > 6) {
            throw new IllegalArgumentException("Invalid content type: " + contentType);
        }
    }

    /**
     * The MIME type of a content type, or null for types without one.
     */
    @Nullable
    public static String contentTypeToMimeType(int contentType) {
        switch (contentType) {
            case 0:
                return "application/dash+xml";
            case 1:
                return "application/x-mpegURL";
            case 2:
                return "application/vnd.ms-sstr+xml";
            case 3:
                return "video/mp4";
            case 4:
                return "video/mp2t";
            default:
                return null;
        }
    }

    /**
     * Name of a media type: 0 video, 1 audio, 2 text, anything else other.
     */
    @NonNull
    public static String mediaTypeToString(int mediaType) {
        switch (mediaType) {
            case 0:
                return "video";
            case 1:
                return "audio";
            case 2:
                return "text";
            default:
                return "other (" + mediaType + ")";
        }
    }

    /**
     * Name of a track selection reason (C.SELECTION_REASON_*); values from 10000 are custom.
     */
    @NonNull
    public static String selectionReasonToString(int reason) {
        switch (reason) {
            case C.SELECTION_REASON_UNKNOWN:
                return "unknown";
            case C.SELECTION_REASON_INITIAL:
                return "initial";
            case C.SELECTION_REASON_MANUAL:
                return "manual";
            case C.SELECTION_REASON_ADAPTIVE:
                return "adaptive";
            case C.SELECTION_REASON_TRICK_PLAY:
                return "trick play";
            default:
                return reason >= C.SELECTION_REASON_CUSTOM_BASE ? "custom (" + reason + ")" : "reason " + reason;
        }
    }

    /**
     * The reasons in a set of ORed track filter reason bits, joined by commas, for example
     * "HD playback disabled, codec not supported"; "none" for 0.
     */
    @NonNull
    public static String filterReasonToString(int filterReason) {
        if (filterReason == 0) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        int remaining = filterReason;
        remaining = append(sb, filterReason, remaining, 0x2, "Disallowed by track selection override");
        remaining = append(sb, filterReason, remaining, 0x4, "HD playback disabled");
        remaining = append(sb, filterReason, remaining, 0x8, "Larger than screen size");
        remaining = append(sb, filterReason, remaining, 0x10, "Codec not supported");
        remaining = append(sb, filterReason, remaining, 0x20, "Exceeds the video filter size");
        remaining = append(sb, filterReason, remaining, 0x400, "Removed by a player model filter");
        if (remaining != 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("other (0x").append(Integer.toHexString(remaining)).append(')');
        }
        return sb.toString();
    }

    private static int append(@NonNull StringBuilder sb, int reasons, int remaining, int bit, @NonNull String text) {
        if ((reasons & bit) != 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(text);
            return remaining & ~bit;
        }
        return remaining;
    }
}
