/* Stand-in for the Google IMA SDK's AdErrorEvent: carries an AdError to the project's AdErrorListener; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/** An ad error event. */
public class AdErrorEvent {

    /** What the project registers to be told of ad errors. */
    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "AdErrorEvent{error=" + error + "}";
    }
}
