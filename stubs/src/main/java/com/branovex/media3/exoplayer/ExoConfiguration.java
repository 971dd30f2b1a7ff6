/* Stand-in for the media3 fork's ExoConfiguration (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

/** Fork addition: engine-wide switches the application sets before building a player. */
public final class ExoConfiguration {

    public static boolean FORCE_TEXT_FATAL_EXCEPTION = false;
    public static boolean ENABLE_TRIGGER_MANIFEST_FALLBACK_MIME_APPLICATION = false;
    public static boolean FORCE_VIDEO_CODEC_KEEP_PRIMARY_DRM_SESSION = false;
    public static boolean DISCARD_VIDEO_CODEC_DRM_SESSION_ON_RELEASE = false;
    public static boolean FORCE_AUDIO_CODEC_KEEP_PRIMARY_DRM_SESSION = false;
    public static boolean DISCARD_AUDIO_CODEC_DRM_SESSION_ON_RELEASE = false;
    public static boolean ENABLE_DYNAMIC_RENDERING_INTERVAL = false;
    public static boolean ENABLE_US_TO_MS_ROUNDING = false;
    /** How close to the end of the content (ms) counts as the end; null for the engine default. */
    @Nullable public static Long THRESHOLD_END_OF_CONTENT_MS = null;

    private ExoConfiguration() {
    }
}
