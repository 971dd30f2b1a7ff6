/* Stand-in for the Google IMA SDK's AdPodInfo: the pod values an ad server would fill in, set here by whoever builds the Ad; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/** Where an ad sits in its pod. Fields are public so a test or run can fill them in. */
public class AdPodInfo {
    public int adPosition = 1;
    public int totalAds = 1;
    /** Seconds. */
    public double maxDuration;
    /** Seconds into the content: 0 for a pre-roll, -1 for a post-roll. */
    public double timeOffset;

    public int getAdPosition() {
        return adPosition;
    }

    public int getTotalAds() {
        return totalAds;
    }

    public double getMaxDuration() {
        return maxDuration;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    @Override
    public String toString() {
        return "AdPodInfo{adPosition=" + adPosition + ", totalAds=" + totalAds
                + ", maxDuration=" + maxDuration + ", timeOffset=" + timeOffset + "}";
    }
}
