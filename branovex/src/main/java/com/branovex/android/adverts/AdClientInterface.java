/*
 * Lets the app take part in ad handling: the player holds one client listener, which analytics
 * sessions ask for extra metadata of the ad being played.
 */
package com.branovex.android.adverts;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AdClientInterface {

    /**
     * Sets the listener, replacing the previous one; null clears it.
     */
    void setClientListener(@Nullable Listener listener);

    @Nullable
    Listener getClientListener();

    /**
     * Implemented by the app.
     */
    interface Listener {

        /**
         * @return Metadata to report for the given ad, or null for none.
         */
        @Nullable
        Bundle onGetMetadata(@NonNull Ad ad);
    }
}
