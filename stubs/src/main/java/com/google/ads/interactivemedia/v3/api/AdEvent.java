/* Stand-in for the Google IMA SDK's AdEvent: an event of a type about an ad, handed to the project's AdEventListener; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/** An ad event: its type and the ad it is about (null for events not about one ad). */
public class AdEvent {

    /** The event types the project reacts to. */
    public enum AdEventType {
        STARTED, PAUSED, RESUMED, COMPLETED, SKIPPED, CLICKED, AD_BREAK_FETCH_ERROR
    }

    /** What the project registers to be told of ad events. */
    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;
    private final Ad ad;

    public AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }

    @Override
    public String toString() {
        return "AdEvent{type=" + type + ", ad=" + ad + "}";
    }
}
