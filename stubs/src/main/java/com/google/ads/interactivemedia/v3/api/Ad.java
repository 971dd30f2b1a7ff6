/* Stand-in for the Google IMA SDK's Ad: the ad values an ad server would fill in, set here by whoever builds it; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/**
 * One ad. Fields are public so a test or run can fill them in. The project reads the
 * click-through link out of toString(), so toString() lists every field as name=value.
 */
public class Ad {
    public String adId;
    public String title;
    /** Seconds. */
    public double duration;
    /** Seconds; -1 when the ad cannot be skipped. */
    public double skipTimeOffset = -1;
    /** Kbit/s. */
    public int vastMediaBitrate;
    public boolean skippable;
    public boolean uiDisabled;
    public String clickThroughUrl;
    public AdPodInfo adPodInfo = new AdPodInfo();

    public String getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public double getDuration() {
        return duration;
    }

    public double getSkipTimeOffset() {
        return skipTimeOffset;
    }

    public int getVastMediaBitrate() {
        return vastMediaBitrate;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isUiDisabled() {
        return uiDisabled;
    }

    public AdPodInfo getAdPodInfo() {
        return adPodInfo;
    }

    @Override
    public String toString() {
        return "Ad{adId=" + adId + ", title=" + title + ", duration=" + duration
                + ", skipTimeOffset=" + skipTimeOffset + ", vastMediaBitrate=" + vastMediaBitrate
                + ", skippable=" + skippable + ", uiDisabled=" + uiDisabled
                + ", clickThroughUrl=" + clickThroughUrl + ", adPodInfo=" + adPodInfo + "}";
    }
}
