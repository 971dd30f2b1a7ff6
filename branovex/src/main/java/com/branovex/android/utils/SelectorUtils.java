/*
 * Rules the track selection applies to the content.
 */
package com.branovex.android.utils;

import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.SecurityLevel;

public final class SelectorUtils {

    /** PlayerSDK.PLAYBACK_HD_CONTENT: nothing beyond SD. */
    private static final int HD_FILTER_SD_ONLY = 4;
    /** PlayerSDK.PLAYBACK_HD_CONTENT values up to this one restrict playback to secure paths. */
    private static final int HD_FILTER_SECURE_OUTPUTS_MAX = 3;

    private SelectorUtils() {
    }

    /**
     * Whether HD qualities (1280x720 and above) may be played under the given HD content policy
     * (the values of PlayerSDK.PLAYBACK_HD_CONTENT). Policy 4 allows SD only. The policies 0 to 3,
     * which restrict the outputs for protected content, allow HD for DRM protected content only
     * when the device protects it in hardware (security level above SOFTWARE). Clear content and
     * the policies 5 and 6 allow HD.
     */
    public static boolean isHdPlaybackEnabled(int hdContentFilter, @Nullable DrmConfiguration drmConfiguration) {
        if (hdContentFilter == HD_FILTER_SD_ONLY) {
            return false;
        }
        if (drmConfiguration != null && hdContentFilter >= 0 && hdContentFilter <= HD_FILTER_SECURE_OUTPUTS_MAX) {
            return drmConfiguration.getSecurityLevel() != SecurityLevel.SOFTWARE;
        }
        return true;
    }
}
