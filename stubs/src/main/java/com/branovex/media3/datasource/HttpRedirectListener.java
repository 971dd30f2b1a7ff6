/* Stand-in for the media3 fork's HttpRedirectListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import java.net.URL;

/** Fork addition: told about each HTTP redirect an HTTP data source follows. */
public interface HttpRedirectListener {

    /** A request to {@code from} answered {@code httpCode} and is continued at {@code to}. */
    void onRedirect(int httpCode, URL from, URL to);
}
