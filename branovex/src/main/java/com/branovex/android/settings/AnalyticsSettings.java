/*
 * SDK-wide labels reported to analytics services (PlayerSDK.ANALYTICS_SETTINGS). A null label
 * leaves the analytics plugin's own default in place.
 */
package com.branovex.android.settings;

import androidx.annotation.Nullable;

public final class AnalyticsSettings {

    /** Reported as the subtitle language while subtitles are off. */
    @Nullable
    public String disabledSubtitleLabel;
    /** Reported as the audio language while audio is off. */
    @Nullable
    public String disabledAudioLabel;
    /** Reported name of the Widevine DRM system. */
    @Nullable
    public String drmNameWidevine;
    /** Reported name of the PlayReady DRM system. */
    @Nullable
    public String drmNamePlayready;
    /** Reported name of the ClearKey DRM system. */
    @Nullable
    public String drmNameClearkey;
}
