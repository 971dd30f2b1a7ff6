/*
 * Bridges the IMA SDK's ad objects to the player's own Ad model and provides a container view for
 * showing ads. fromIma copies an IMA ad's fields and its pod info into a new Ad. It uses
 * getSdkAdPosition to classify the pod and getClickThroughUrl to pull the click-through link out
 * of the IMA ad's string form. All methods are static and keep no state beyond the compiled
 * pattern.
 */
package com.branovex.sdk.ima;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.utils.TimeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@OptIn(markerClass = UnstableApi.class)
final class ImaAdUtils {
    private static final String TAG = "ImaAdUtils";

    private static final Pattern CLICK_THROUGH_URL_PATTERN = Pattern.compile("clickThroughUrl=(https?://[^\\s,}]+)");

    @NonNull
    static FrameLayout createAdFrameLayout() {
        // Built on PlayerSDK's context and sized to match its parent in both directions.
        final FrameLayout frameLayout = new FrameLayout(PlayerSDK.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        return frameLayout;
    }

    @Nullable
    static Ad fromIma(@Nullable final com.google.ads.interactivemedia.v3.api.Ad adIma, @Nullable final Uri tagUri, @Nullable final Uri videoUrl, int streamType, long positionMs) {
        if (adIma == null) return null;
        final Ad ad = new Ad();
        ad.position = getSdkAdPosition(adIma);
        ad.durationMs = TimeUtils.s2ms(adIma.getDuration());
        ad.positionMs = positionMs;
        ad.id = adIma.getAdId();
        ad.title = adIma.getTitle();
        ad.skipTimeOffset = adIma.getSkipTimeOffset();
        ad.streamType = streamType;
        ad.playerType = 1;
        ad.adTagUri = tagUri;
        ad.adAssetUri = videoUrl;
        // The IMA bitrate is multiplied by 1024, so 800 becomes 819200.
        ad.bitrate = (adIma.getVastMediaBitrate()*1024);
        ad.isSkippable = adIma.isSkippable();
        ad.isUiDisabled = adIma.isUiDisabled();

        final com.google.ads.interactivemedia.v3.api.AdPodInfo adPodInfoIma = adIma.getAdPodInfo();
        ad.adPod.adPosition = adPodInfoIma.getAdPosition();
        ad.adPod.totalAds = adPodInfoIma.getTotalAds();
        ad.adPod.maxDuration = adPodInfoIma.getMaxDuration();
        ad.adPod.timeOffset = adPodInfoIma.getTimeOffset();

        ad.clickthroughUrl = getClickThroughUrl(adIma);
        return ad;
    }

    @Nullable static String getClickThroughUrl(@Nullable final com.google.ads.interactivemedia.v3.api.Ad adIma) {
        if (adIma == null) return null;
        try {
            // The link is matched in the ad's toString text rather than read from a getter. The
            // match stops at whitespace, a comma or a closing brace, and only the first match is
            // returned. No match, or any exception during matching, yields null; an exception is
            // logged first.
            Matcher matcher = CLICK_THROUGH_URL_PATTERN.matcher(adIma.toString());
            if (matcher.find()) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while extracting Ad clickthrough URL: " + e.getMessage());
        }
        return null;
    }

    // Maps the pod time offset to 0 (pre-roll), 1 (mid-roll) or 2 (post-roll)
    private static int getSdkAdPosition(@Nullable com.google.ads.interactivemedia.v3.api.Ad adIma) {
        // Starts at 1, so a null ad, missing pod info, or any offset other than exactly 0 or -1
        // counts as 1; for example, an offset of 30 gives 1 and an offset of -1 gives 2.
        int position = 1;
        if (adIma != null) {
            final com.google.ads.interactivemedia.v3.api.AdPodInfo adPodinfo = adIma.getAdPodInfo();
            if (adPodinfo != null) {
                if (adPodinfo.getTimeOffset() == 0) {
                    position = 0;
                } else if (adPodinfo.getTimeOffset() == -1) {
                    position = 2;
                }
            }
        }
        return position;
    }
}
