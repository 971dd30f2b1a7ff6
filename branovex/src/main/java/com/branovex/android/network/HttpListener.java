/*
 * Told about HTTP redirects that the data sources of a player follow.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;

import java.net.URL;

public abstract class HttpListener {

    /**
     * @param requestType the type of the redirected request (0 manifest, 1 segment, ...)
     * @param httpCode    the redirect status code, e.g. 302
     * @param from        the requested URL
     * @param to          the URL the request continues at
     */
    public abstract void onRedirect(int requestType, int httpCode, @NonNull URL from, @NonNull URL to);
}
