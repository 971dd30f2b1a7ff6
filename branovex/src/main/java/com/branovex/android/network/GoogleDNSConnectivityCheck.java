/*
 * The default ConnectivityCheck. It first asks the ConnectivityManager whether a network is
 * active, then proves that the network carries traffic by opening a TCP connection to a DNS
 * server, by default Google's public resolver 8.8.8.8 on port 53. The host and port are the
 * static settings HOST and PORT, so an app (or a test, with a local server on 127.0.0.1) can
 * point the probe elsewhere.
 */
package com.branovex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GoogleDNSConnectivityCheck implements ConnectivityCheck {

    private static final String TAG = "ConnectivityCheck";

    /**
     * Host the probe connects to. Default: Google's public DNS server.
     */
    @NonNull
    public static String HOST = "8.8.8.8";
    /**
     * Port the probe connects to. Default: 53 (DNS over TCP).
     */
    public static int PORT = 53;
    /**
     * How long the probe waits for the connection, in ms.
     */
    private static final int TIMEOUT_MS = 1500;

    @NonNull
    private final Context context;

    public GoogleDNSConnectivityCheck(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(HOST, PORT), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "No connection to " + HOST + ":" + PORT + ": " + e.getMessage());
            return false;
        }
    }
}
