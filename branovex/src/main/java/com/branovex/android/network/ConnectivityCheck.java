/*
 * Tells whether the device can currently reach the network. Used while streaming to wait for
 * connectivity after a failed HTTP request (PlayerSDK.ENABLE_CONNECTIVITY_CHECKS) and set
 * SDK-wide through PlayerSDK.CONNECTIVITY_CHECKER.
 */
package com.branovex.android.network;

public interface ConnectivityCheck {

    /**
     * May block for a short network probe; call it off the main thread.
     */
    boolean isConnected();
}
