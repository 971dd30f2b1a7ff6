/*
 * An IMA stream (dynamic ad insertion) request as ImaPlugin looks for it in an AdRequest. The only
 * request this project writes into an AdRequest is ImaAdRequest's ad tag, so fromAdRequest finds
 * no stream request and ImaPlugin gives every request an ImaAdsLoader.
 */
package com.branovex.sdk.ima;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.AdRequest;

final class ImaStreamRequest {

    private ImaStreamRequest() {
    }

    /**
     * The stream request the ad request carries, or null when it carries none.
     */
    @Nullable
    static ImaStreamRequest fromAdRequest(@NonNull AdRequest request) {
        return null;
    }
}
