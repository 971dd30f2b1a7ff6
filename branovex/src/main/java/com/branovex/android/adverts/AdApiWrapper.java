/*
 * An AdApi that forwards to a delegate which can be swapped or cleared at any time, so the player
 * and loaders can hand out one stable object while the real ad api behind it changes. With no
 * delegate both calls do nothing.
 */
package com.branovex.android.adverts;

import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

public class AdApiWrapper implements AdApi {

    private static final String TAG = "AdApiWrapper";

    @Nullable
    private volatile AdApi delegate;

    /**
     * Replaces the api calls are forwarded to; null stops forwarding.
     */
    public void setDelegate(@Nullable AdApi delegate) {
        this.delegate = delegate;
    }

    @Override
    public void skipAd() {
        AdApi api = delegate;
        if (api != null) {
            api.skipAd();
        } else {
            Log.w(TAG, "skipAd ignored, no ad api available");
        }
    }

    @Override
    public void clickthrough() {
        AdApi api = delegate;
        if (api != null) {
            api.clickthrough();
        } else {
            Log.w(TAG, "clickthrough ignored, no ad api available");
        }
    }
}
