/*
 * Stand-in for the tuner device's service constants (com.branovex.android.tunerhal.aidl, part of
 * the set-top box firmware, not available here): only the ones the project uses.
 */
package com.branovex.android.tunerhal.aidl;

public final class ServiceParameters {

    public static final int CONTENT_TYPE_AD = 1;

    private ServiceParameters() {
    }
}
