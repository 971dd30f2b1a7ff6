/*
 * Thrown by a data source that waited for the network after a failed request once the network
 * is back. It tells the loader that the failure was a connectivity loss, not an error of the
 * stream; listeners do not report it as an error.
 */
package com.branovex.android.network;

import java.io.IOException;

public class ConnectivityRegainedException extends IOException {

    public ConnectivityRegainedException() {
        super("Connectivity regained");
    }
}
