package com.branovex.sdk.ima;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.adverts.AdRequest;

/**
 * A request for adverts that are handled by the IMA SDK.
 */
public class ImaAdRequest extends AdRequest {

    private static final String KEY_TAG_URL = "KEY_TAG_URL";

    /**
     * Creates a new {@link AdRequest} for the given tag url.
     *
     * @param tagUrl the url containing the advert urls. Needs to be a valid response suitable for AndroidIMA.
     */
    public ImaAdRequest(@NonNull String tagUrl) {
        super(ImaPlugin.PROVIDER_NAME);
        getBundle().putString(KEY_TAG_URL, tagUrl);
    }

    /**
     * Returns the tag url or null if the given request was not an IMA request.
     */
    @Nullable
    static String getTagUrl(@NonNull AdRequest request) {
        String tag = null;
        if (request.getProviderName().equals(ImaPlugin.PROVIDER_NAME)) {
            tag = request.getBundle().getString(KEY_TAG_URL);
        }
        return tag;
    }
}
