/*
 * Implemented by licence callbacks that read the server time (the HTTP Date header) of their
 * last licence response, so stored offline licences can be checked against the server clock.
 */
package com.branovex.android.drm;

public interface LicenseServerTimeProvider {

    /**
     * @return the server time of the last licence response in ms since the epoch, or a value of
     * 0 or less if unknown
     */
    long getServerDateForLastRequest();
}
