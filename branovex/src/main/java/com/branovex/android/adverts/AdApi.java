/*
 * Controls the ad that is playing: skipping it and following its click-through. Ad loaders hand
 * out an implementation through getAdApi; the player wraps it in an AdApiWrapper so callers keep
 * one object while loaders come and go.
 */
package com.branovex.android.adverts;

public interface AdApi {

    /**
     * Skips the current ad, if the ad system allows it.
     */
    void skipAd();

    /**
     * Reports a click on the current ad, which follows its click-through.
     */
    void clickthrough();
}
