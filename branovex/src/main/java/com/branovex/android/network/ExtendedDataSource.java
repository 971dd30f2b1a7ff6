/*
 * Routes each DataSpec to one of several underlying sources by its URI. Existing offline copies
 * and local paths go to the file or asset reader, the asset, content and zip schemes go to their
 * own readers, and everything else goes to the HTTP source. open() picks and opens a source,
 * read() and getUri() forward to it, and close() releases it so the next open() can choose again.
 * When an HTTP open or read fails, the calling thread may block until a connectivity check
 * succeeds. The checks run from a receiver and timer on a dedicated handler thread that share
 * networkLock with the waiting thread, and a successful wait during open() retries the open once.
 */
package com.branovex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.ZipDataSource;
import com.branovex.android.player.AbstractPlayerControllerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.AssetDataSource;
import com.branovex.media3.datasource.ContentDataSource;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.DefaultHttpDataSource;
import com.branovex.media3.datasource.FileDataSource;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ExtendedDataSource implements DataSource, HeaderModifier {

    private static final String TAG = "DataSource";
    private static final String SCHEME_ASSET = "asset";
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_ZIP = "zip";

    /**
     * Only this source receives changes from setHeader, clearHeader and clearAllHeaders, and only
     * failures on it can start the connectivity wait.
     */
    private final HttpDataSource httpDataSource;
    private final DataSource fileDataSource;
    private final DataSource assetDataSource;
    private final DataSource contentDataSource;
    private final ZipDataSource zipDataSource;

    /**
     * Source chosen by the current open(). It is null before the first open and after close(), and
     * open() asserts this, so calls must alternate open and close.
     */
    private DataSource dataSource;
    /**
     * URI actually opened by the latest open(), after any offline substitution. Unlike getUri(),
     * it is still returned after close().
     */
    private Uri lastUri;

    /**
     * Guards the receiver, handler and handler-thread fields. It is also the monitor that a
     * failing reader waits on and that the receiver or the controller-release listener notifies.
     */
    private final Object networkLock = new Object();
    @Nullable
    private final PlayerController playerController;
    /* accessed from background threads */
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private Handler connectivityChangeHandler;
    private HandlerThread connectivityChangeHandlerThread;

    public ExtendedDataSource(Context context, String userAgent) {
        this(context, null, userAgent, false, null);
    }

    public ExtendedDataSource(Context context, TransferListener listener, String userAgent) {
        this(context, listener, userAgent, false, null);
    }

    public ExtendedDataSource(Context context,
                              @Nullable TransferListener listener,
                              String userAgent,
                              boolean allowCrossProtocolRedirects,
                              @Nullable SSLSocketFactory sslSocketFactory) {
        // Both timeouts are 8000 ms. The delegated constructor gives the listener only to the file
        // and content sources and to the zip constructor, so it is added to the HTTP source here.
        this(context,
                listener,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(8000)
                        .setReadTimeoutMs(8000)
                        .setAllowCrossProtocolRedirects(allowCrossProtocolRedirects)
                        .setSslSocketFactory(sslSocketFactory)
                        .createDataSource());
        if (listener != null) {
            httpDataSource.addTransferListener(listener);
        }
    }

    public ExtendedDataSource(Context context,
                              @Nullable TransferListener listener,
                              HttpDataSource httpDataSource) {
        this(context, listener, httpDataSource, null);
    }

    /**
     * When a controller is given, it enables offline-path substitution and the connectivity wait;
     * without one, both are skipped.
     */
    public ExtendedDataSource(Context context,
                              @Nullable TransferListener listener,
                              HttpDataSource httpDataSource,
                              @Nullable PlayerController controller) {
        this.httpDataSource = Assertions.checkNotNull(httpDataSource);
        this.fileDataSource = new FileDataSource();
        this.assetDataSource = new AssetDataSource(context);
        this.contentDataSource = new ContentDataSource(context);
        this.zipDataSource = new ZipDataSource(listener);
        this.playerController = controller;
        if (listener != null) {
            this.fileDataSource.addTransferListener(listener);
            this.contentDataSource.addTransferListener(listener);
        }
    }

    @Override
    public void setHeader(String key, String value) {
        // only alter the regular http data source
        httpDataSource.setRequestProperty(key, value);
    }

    @Override
    public void clearHeader(String key) {
        httpDataSource.clearRequestProperty(key);
    }

    @Override
    public void clearAllHeaders() {
        httpDataSource.clearAllRequestProperties();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Before open() or after close() no source is active, so an empty map is returned here and
        // -1 by getResponseCode().
        return dataSource == null ? Collections.emptyMap() : dataSource.getResponseHeaders();
    }

    @Override
    public int getResponseCode() {
        return dataSource == null ? -1 : dataSource.getResponseCode();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Registers the listener on every underlying source, so it sees transfers whichever one
        // open() selects.
        httpDataSource.addTransferListener(transferListener);
        fileDataSource.addTransferListener(transferListener);
        assetDataSource.addTransferListener(transferListener);
        contentDataSource.addTransferListener(transferListener);
        zipDataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Fails if the previous open() was not followed by close().
        Assertions.checkState(dataSource == null);

        // A non-null result points at an existing offline file and replaces the request, so the
        // routing below sees a local file URI.
        DataSpec localDataSpec = maybeReplaceWithLocalUrl(dataSpec);
        if (localDataSpec != null) {
            dataSpec = localDataSpec;
        }

        lastUri = dataSpec.uri;
        String scheme = dataSpec.uri.getScheme();
        if (Util.isLocalFileUri(dataSpec.uri)) {
            if (dataSpec.uri.getPath().startsWith("/android_asset/")) {
                dataSource = assetDataSource;
            } else {
                dataSource = fileDataSource;
            }
        } else if (SCHEME_ASSET.equals(scheme)) {
            dataSource = assetDataSource;
        } else if (SCHEME_CONTENT.equals(scheme)) {
            dataSource = contentDataSource;
        } else if (SCHEME_ZIP.equals(scheme)) {
            dataSource = zipDataSource;
        } else {
            // Any other scheme, including http and https, falls through to the HTTP source.
            dataSource = httpDataSource;
        }

        // A failed open may block in maybeWaitForConnectivity. If that reports regained
        // connectivity, the same spec is opened once more on the same source, and a failure of
        // that retry propagates. Otherwise, including when no wait happened or it was interrupted,
        // the original exception is rethrown.
        try {
            return dataSource.open(dataSpec);
        } catch (IOException originalException) {
            try {
                maybeWaitForConnectivity();
            } catch (ConnectivityRegainedException networkGained) {
                Log.w(TAG, "Connectivity regained, re-opening connection");
                return dataSource.open(dataSpec);
            }
            throw originalException;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        try {
            // Works on a local copy of the field and returns -1 when nothing is open. A failed
            // read may trigger the wait but is never retried: either the original exception is
            // rethrown, or the wait's own exception escapes if connectivity came back.
            DataSource dataSource = this.dataSource;
            return dataSource == null ? -1 : dataSource.read(buffer, offset, readLength);
        } catch (IOException e) {
            maybeWaitForConnectivity();
            throw e;
        }
    }

    @Nullable
    private DataSpec maybeReplaceWithLocalUrl(DataSpec dataSpec) {
        DataSpec result = null;
        if (!Util.isLocalFileUri(dataSpec.uri) && playerController != null) {
            String path = playerController.getOfflinePath();
            if (path != null) {
                String uriPath = FileHelper.convertToLocalFilePath(dataSpec.uri);
                String fileUriString = path + uriPath;
                Uri localUri = Uri.parse(fileUriString);
                File file = new File(localUri.getPath());
                if (file.exists()) {
                    result = new DataSpec(
                            localUri,
                            dataSpec.httpBody,
                            dataSpec.absoluteStreamPosition,
                            dataSpec.position,
                            dataSpec.length,
                            dataSpec.key,
                            dataSpec.flags);
                }
            }
        }
        return result;
    }

    /**
     * Waits only when checks are enabled, the HTTP source is active, a controller exists, no other
     * thread is already waiting and the network is found down. It then reports the loss, installs
     * the checker and waits on networkLock. Any notifyAll, whether from reconnection or controller
     * release, ends the wait: the checker is removed, a gain is reported and
     * ConnectivityRegainedException is thrown. An interrupt returns normally instead.
     */
    private void maybeWaitForConnectivity() throws ConnectivityRegainedException {
        if (!PlayerSDK.ENABLE_CONNECTIVITY_CHECKS) {
            return;
        }

        if (dataSource != httpDataSource) {
            // probably a local file?
            return;
        }

        if (playerController == null) {
            return;
        }

        synchronized (networkLock) {
            // if we already have a checker set up just return
            if (connectivityChangeReceiver != null) {
                return;
            }

            boolean isConnected = isNetworkAvailable();
            Log.d(TAG, "Initial connectivity check, connected = " + isConnected);
            if (!isConnected) {
                playerController.getPlayerListeners().reportConnectivityLost();
                Log.w(TAG, "No network connection available, registering connectivity listener and waiting...");
                // we currently have no active connection
                addConnectivityChecker(playerController);
                try {
                    // wait() releases networkLock, which lets the receiver's check and the release
                    // listener take it and call notifyAll.
                    networkLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    // Runs on every exit, including an interrupt, so the receiver, timer and
                    // handler thread never outlive the wait.
                    removeConnectivityChecker(playerController);
                }
                Log.i(TAG, "Connectivity regained!");

                playerController.getPlayerListeners().reportConnectivityGained();
                throw new ConnectivityRegainedException();
            }
        }
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    public Uri getLastUri() {
        return lastUri;
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Throwable t) {
                Log.e(TAG, "Error while closing source: " + t.getMessage());
            } finally {
                dataSource = null;
            }
        }
    }

    /**
     * Runs on the handler thread in two roles: as a receiver for connectivity-change broadcasts
     * and as a Runnable posted every CONNECTIVITY_CHECK_PERIOD_MS. Both paths call isConnected(),
     * which wakes the waiting thread once the network is back.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "Timer event, check connection");
            // Reschedules only while still disconnected. On success isConnected() has already
            // removed the checker and nulled the handler, so the null test under the lock stops
            // further posts.
            boolean recheck = !isConnected();
            if (recheck) {
                synchronized (networkLock) {
                    if (connectivityChangeHandler != null) {
                        connectivityChangeHandler.postDelayed(connectivityChangeReceiver,
                                PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network change event, check connection");
            // The result is not used here: reconnection is handled inside isConnected(), and
            // otherwise the timer keeps polling.
            isConnected();
        }

        private boolean isConnected() {
            // The network check runs before networkLock is taken; only the cleanup and notifyAll
            // happen while holding it.
            boolean isConnected = isNetworkAvailable();
            synchronized (networkLock) {
                if (isConnected) {
                    try {
                        removeConnectivityChecker(playerController);
                    } finally {
                        // Placed in finally, so the waiter is woken even if unregistering throws.
                        networkLock.notifyAll();
                    }
                }
            }
            return isConnected;
        }
    }

    private boolean isNetworkAvailable() {
        // Uses the SDK-wide checker when one is configured; otherwise a new default check is built
        // from the SDK context on every call.
        ConnectivityCheck connectivityChecker = PlayerSDK.CONNECTIVITY_CHECKER;
        if (connectivityChecker == null) {
            connectivityChecker = new GoogleDNSConnectivityCheck(PlayerSDK.getContext());
        }
        return connectivityChecker.isConnected();
    }

    /**
     * Callers in this class hold networkLock. It replaces any existing receiver, creates the
     * handler thread on first use, and registers the receiver for CONNECTIVITY_ACTION broadcasts
     * delivered on that thread. It also schedules the first periodic check and listens for
     * controller release, so a waiting thread is not left blocked.
     */
    private void addConnectivityChecker(PlayerController playerController) {
        if (playerController == null) {
            return;
        }
        if (connectivityChangeReceiver != null) {
            removeConnectivityChecker(playerController);
        }
        Log.d(TAG, "Adding connectivity checker");

        if (connectivityChangeHandler == null) {
            connectivityChangeHandlerThread = new HandlerThread("Connectivity-Checker", 1);
            connectivityChangeHandlerThread.start();
            connectivityChangeHandler = new Handler(connectivityChangeHandlerThread.getLooper());
        }

        // add a network change listener and a delayed task to check the connection state
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        playerController.getContext().registerReceiver(connectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                null,
                connectivityChangeHandler);
        connectivityChangeHandler.postDelayed(connectivityChangeReceiver, PlayerSDK.CONNECTIVITY_CHECK_PERIOD_MS);
        playerController.addPlayerControllerListener(playerControllerListener);
    }

    /**
     * Unregisters and cancels the receiver only if one is present, quits the handler thread and
     * clears all three fields so the next wait starts fresh, then drops the release listener. It
     * runs from both the waiter's finally block and the receiver, so the second call finds the
     * fields already null.
     */
    private void removeConnectivityChecker(PlayerController playerController) {
        if (playerController == null) {
            return;
        }
        Log.d(TAG, "Removing connectivity checker");

        if (connectivityChangeReceiver != null) {
            playerController.getContext().unregisterReceiver(connectivityChangeReceiver);
            if (connectivityChangeHandler != null) {
                connectivityChangeHandler.removeCallbacks(connectivityChangeReceiver);
            }
        }

        if (connectivityChangeHandlerThread != null) {
            // This can run on the handler thread itself when the receiver detects reconnection.
            connectivityChangeHandlerThread.quit();
        }

        connectivityChangeHandler = null;
        connectivityChangeHandlerThread = null;
        connectivityChangeReceiver = null;

        playerController.removePlayerControllerListener(playerControllerListener);
    }

    /**
     * Releasing the controller tears down the checker and wakes any blocked thread. That thread
     * then reports a gain and, inside open(), retries once.
     */
    private final PlayerControllerListener playerControllerListener = new AbstractPlayerControllerListener() {
        @Override
        public void onRelease(PlayerController controller) {
            synchronized (networkLock) {
                try {
                    Log.i(TAG, "PlayerController released, removing connectivity change listener");
                    removeConnectivityChecker(controller);
                } finally {
                    networkLock.notifyAll();
                }
            }
        }
    };
}
