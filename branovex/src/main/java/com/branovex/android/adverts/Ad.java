/*
 * Describes one ad as the ad loaders report it to the player and its listeners: identity and
 * title, where it sits (pre-, mid- or post-roll, and its place in its pod), its timing in
 * milliseconds, skip rules, the stream and player it plays in, and the URIs it came from. Loaders
 * fill the public fields directly; times they cannot tell stay C.TIME_UNSET.
 */
package com.branovex.android.adverts;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

public class Ad {

    /**
     * The ad's identifier as given by the ad system.
     */
    @Nullable
    public String id;

    @Nullable
    public String title;

    /**
     * 0 for a pre-roll, 1 for a mid-roll and 2 for a post-roll.
     */
    public int position = 1;

    /**
     * Start of the ad, in milliseconds, in the timeline the reporting loader works in.
     */
    public long positionMs = C.TIME_UNSET;

    /**
     * Length of the ad in milliseconds.
     */
    public long durationMs = C.TIME_UNSET;

    /**
     * Seconds from the ad start after which it may be skipped.
     */
    public double skipTimeOffset;

    public boolean isSkippable;

    /**
     * True when the ad brings or needs no ad UI of its own, for example ads stitched into the
     * stream.
     */
    public boolean isUiDisabled;

    /**
     * 0 when the ad is part of the content stream, 1 when it is a separate stream.
     */
    public int streamType;

    /**
     * 0 when the content player plays the ad, 1 when a separate ad player does.
     */
    public int playerType;

    /**
     * Bitrate of the ad media in bits per second, 0 if unknown.
     */
    public int bitrate;

    /**
     * The ad tag the ad was requested with.
     */
    @Nullable
    public Uri adTagUri;

    /**
     * The media file that plays the ad.
     */
    @Nullable
    public Uri adAssetUri;

    /**
     * Where a click on the ad leads, null if the ad gives no target.
     */
    @Nullable
    public String clickthroughUrl;

    /**
     * The pod (ad break) the ad belongs to; never null.
     */
    @NonNull
    public final AdPod adPod = new AdPod();

    /**
     * The ad break an ad is played in.
     */
    public static class AdPod {

        /**
         * Place of the ad in its pod, counted from 1.
         */
        public int adPosition = 1;

        /**
         * Number of ads in the pod.
         */
        public int totalAds = 1;

        /**
         * Maximum length of the pod in seconds.
         */
        public double maxDuration;

        /**
         * Where the pod starts in the content, in seconds.
         */
        public double timeOffset;
    }

    @NonNull
    @Override
    public String toString() {
        return "Ad{id=" + id + ", title=" + title + ", position=" + position
                + ", positionMs=" + positionMs + ", durationMs=" + durationMs
                + ", pod=" + adPod.adPosition + "/" + adPod.totalAds + "}";
    }
}
