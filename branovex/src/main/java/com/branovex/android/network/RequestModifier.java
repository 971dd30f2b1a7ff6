/*
 * Sees each request before it is sent and returns the request to send: the same object, changed
 * or not, or a new one. Null keeps the previous request. Registered on the PlayerController
 * (addRequestModifier) it applies to manifest, segment and licence requests.
 */
package com.branovex.android.network;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface RequestModifier {

    Request onRequest(@NonNull Request request) throws IOException;

    /**
     * Told when a request modifier changed the URI of a request.
     */
    interface Listener {
        void onUriChanged(int requestType, @NonNull Uri from, @NonNull Uri to);
    }
}
