/* Stand-in for Yospace's TrackingErrors (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** Holder of the tracking error type that observers receive. */
public class TrackingErrors {
    /** A failed tracking beacon. */
    public static class Error {
    }
}
