/*
 * Helpers that turn IMA SDK ad objects into this SDK's Ad model and build a full-size FrameLayout
 * for showing ads. fromIma copies the IMA fields and maps the pod time offset to a pre-, mid- or
 * post-roll code through getSdkAdPosition. It fills the click-through URL by matching a regex
 * against the IMA ad's toString text.
 */
package com.branovex.sdk.ima;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.android.exoplayer2.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImaAdUtils {

    private static final String TAG = "ImaAdUtils";
    private static final Pattern CLICK_THROUGH_URL_PATTERN;

    static {
        // Captures an http or https URL that follows "clickThroughUrl=", stopping before the first
        // whitespace, comma or closing brace.
        CLICK_THROUGH_URL_PATTERN = Pattern.compile("clickThroughUrl=(https?://[^\\s,}]+)");
    }

    @NonNull
    static FrameLayout createAdFrameLayout() {
        // Built with the context from PlayerSDK.getContext and sized MATCH_PARENT in both
        // directions, so it fills its parent.
        FrameLayout adFrameLayout = new FrameLayout(PlayerSDK.getContext());
        adFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return adFrameLayout;
    }

    /**
     * Returns null for a null IMA ad. positionMs, streamType and the two URIs come from the
     * caller, playerType is a constant, and the rest is read from the IMA ad and its AdPodInfo.
     */
    @Nullable
    static Ad fromIma(@Nullable com.google.ads.interactivemedia.v3.api.Ad adIma,
                      @Nullable Uri adTagUri, @Nullable Uri adAssetUri,
                      int streamType, long positionMs) {
        if (adIma == null) {
            return null;
        }
        final Ad ad = new Ad();
        ad.position = getSdkAdPosition(adIma);
        ad.durationMs = TimeUtils.s2ms(adIma.getDuration());
        ad.positionMs = positionMs;

        ad.id = adIma.getAdId();
        ad.title = adIma.getTitle();
        ad.skipTimeOffset = adIma.getSkipTimeOffset();
        ad.streamType = streamType;
        ad.playerType = 1; // IMA player
        ad.adTagUri = adTagUri;
        ad.adAssetUri = adAssetUri;
        // Multiplies by 1024, so 500 becomes 512000.
        ad.bitrate = adIma.getVastMediaBitrate() * 1024; // kbps -> bps
        ad.isSkippable = adIma.isSkippable();
        ad.isUiDisabled = adIma.isUiDisabled();
        final AdPodInfo adPodInfoIma = adIma.getAdPodInfo();
        ad.adPod.adPosition = adPodInfoIma.getAdPosition();
        ad.adPod.totalAds = adPodInfoIma.getTotalAds();
        ad.adPod.maxDuration = adPodInfoIma.getMaxDuration();
        ad.adPod.timeOffset = adPodInfoIma.getTimeOffset();
        ad.clickthroughUrl = getClickThroughUrl(adIma);

        return ad;
    }

    /**
     * Takes the first match only. A null ad, no match, or any exception while reading or matching
     * gives null; an exception is logged, not thrown.
     */
    @Nullable
    static String getClickThroughUrl(@Nullable final com.google.ads.interactivemedia.v3.api.Ad adIma) {
        if (adIma == null) {
            return null;
        }
        try {
            String contents = adIma.toString();
            Matcher matcher = CLICK_THROUGH_URL_PATTERN.matcher(contents);
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while extracting Ad clickthrough URL: " + e.getMessage());
        }
        return null;
    }

    private static int getSdkAdPosition(@Nullable final com.google.ads.interactivemedia.v3.api.Ad adIma) {
        // 0 = pre-roll, 1 = mid-roll, 2 = post-roll
        int adPosition = 1;
        if (adIma != null) {
            final AdPodInfo adPodInfoIma = adIma.getAdPodInfo();
            if (adPodInfoIma != null) {
                // Uses exact comparisons against 0.0 and -1.0. Any other offset, such as 30.0,
                // keeps 1, and a null ad or pod also gives 1.
                if (adPodInfoIma.getTimeOffset() == 0.0) {
                    adPosition = 0;
                } else if (adPodInfoIma.getTimeOffset() == -1.0) {
                    adPosition = 2;
                } else {
                    adPosition = 1;
                }
            }
        }
        return adPosition;
    }
}
