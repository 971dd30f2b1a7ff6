/*
 * Runs queued media downloads as an Android service that owns the download storage, a main-looper
 * message handler and a download handler, built in that order in onCreate because each later one
 * takes the earlier ones. Callers reach it through DownloadServiceBinder, whose calls land in the
 * package-private methods here; most of these first make sure the service has been started, then
 * delegate to the download handler. An inner receiver hears local download broadcasts plus the
 * system storage-ok broadcast, lets the plugin's notification provider refresh the notification,
 * and stops the service, pauses downloads or restarts the queue on certain events. onDestroy stops
 * the handler and receiver, then persists storage.
 */
package com.branovex.sdk.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.List;

public class DownloadService extends Service {

    /**
     * Registration is guarded by the registered flag, so repeated start or stop calls do nothing;
     * start registers this receiver and the nested system receiver together, and stop removes
     * both.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        private boolean registered;

        void start() {
            if (!registered) {
                Log.d(TAG, "Starting local broadcast receiver");
                IntentFilter filter = new IntentFilter();
                // Adding a category does not require incoming broadcasts to carry it; only
                // categories that an intent does carry must appear in the filter.
                filter.addCategory("com.branovex.intent.downloads");
                filter.addAction("com.branovex.downloads.action.no.pending");
                filter.addAction("com.branovex.downloads.action.progress");
                filter.addAction("com.branovex.downloads.action.completed");
                filter.addAction("com.branovex.downloads.action.created");
                filter.addAction("com.branovex.downloads.action.deleted");
                filter.addAction("com.branovex.downloads.action.error");
                filter.addAction("com.branovex.downloads.action.started");
                filter.addAction("com.branovex.downloads.action.stopped");
                filter.addAction("com.branovex.downloads.action.storage_low");
                filter.addAction("com.branovex.downloads.action.storage_ok");
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this
                // process reach it.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this, filter);
                // register system events
                IntentFilter systemFilter = new IntentFilter();
                systemFilter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
                // The storage-ok event is a system broadcast, so it needs a context registration
                // instead of the local manager.
                getApplicationContext().registerReceiver(systemBroadcastReceiver, systemFilter);
                // perform the low storage check
                if (DownloaderPlugin.STORAGE_LOW_MODE != 2) {
                    try {
                        Download nextDownload = downloadHandler.findNextDownload(true);
                        if (nextDownload != null && !DiskSpaceUtils.isEnoughDiskSpaceAvailable(nextDownload.getLocalBaseFolder())) {
                            // this is not a fatal error, so do nothing more than a warning
                            messageHandler.fireStorageLow(false);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "Unable to check storage for current downloads: " + e.getMessage(), e);
                    }
                }
                // Set only after every registration step, so if one throws, the flag stays false.
                registered = true;
            }
        }

        void stop() {
            if (registered) {
                Log.d(TAG, "Stopping local broadcast receiver");
                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this);
                getApplicationContext().unregisterReceiver(systemBroadcastReceiver);
                registered = false;
            }
        }


        /**
         * Forwards only ACTION_DEVICE_STORAGE_OK as fireStorageOk; intents with no action are
         * ignored.
         */
        final private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case Intent.ACTION_DEVICE_STORAGE_OK:
                        Log.d(TAG, "Received system event: ACTION_DEVICE_STORAGE_OK");
                        // Note that this will impact ALL files on the device, not only the output DL folder.
                        messageHandler.fireStorageOk();
                        break;
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "Local Broadcast event: " + intent.getAction());
            boolean updateNotification = false;
            if (DownloaderPlugin.notificationProvider != null) {
                try {
                    // The provider decides whether the notification needs a refresh; any exception
                    // it throws is printed and counts as no refresh.
                    updateNotification = DownloaderPlugin.notificationProvider.onDownloadEvent(internalBinder, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (updateNotification) {
                Notification n = DownloaderPlugin.notificationProvider.getNotification(internalBinder, getApplicationContext());
                // The same provider id is used by startForeground, so this notify replaces the
                // foreground notification in place.
                int id = DownloaderPlugin.notificationProvider.getNotificationId();
                final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, n);
                }
            }
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.branovex.downloads.action.no.pending":
                        // Nothing left to download: leave the foreground, then stop the service,
                        // which also clears started so a later call starts it again.
                        stopForeground();
                        selfStop();
                        break;
                    case "com.branovex.downloads.action.storage_low":
                        // With mode 2, loading downloads go back to QUEUED; otherwise loading and
                        // queued downloads are paused to IDLE.
                        if (DownloaderPlugin.STORAGE_LOW_MODE == 2) {
                            queueCurrentDownloads();
                        } else {
                            pauseAllDownloads();
                        }
                        break;
                    case "com.branovex.downloads.action.storage_ok":
                        downloadHandler.startNextDownload();
                        break;
                    case "com.branovex.downloads.action.deleted":
                        // we may get out of storage issues now
                        if (downloadHandler != null) {
                            try {
                                // A deletion frees space, so if the next download now fits,
                                // storage-ok is signalled; a read failure is ignored.
                                Download nextDownload = downloadHandler.findNextDownload(true);
                                if (nextDownload != null && DiskSpaceUtils.isEnoughDiskSpaceAvailable(nextDownload.getLocalBaseFolder())) {
                                    messageHandler.fireStorageOk();
                                }
                            } catch (IOException e) {
                                // with this error we can't do anything here
                            }
                        }
                        break;
                }
            }
        }
    }

    private static final String TAG = "DownloadService";

    /**
     * Main-looper handler shared with the download handler, through which download events are
     * fired.
     */
    private MessageHandler messageHandler;
    private DataSourceFactory dataSourceFactory;
    private DownloadHandler downloadHandler;
    private DownloadStorage downloadStorage;

    private DownloadServiceBinder internalBinder;
    private LocalBroadcastReceiver localBroadcastReceiver;

    /**
     * True once a start command arrived or maybeStartService requested one; cleared in onDestroy
     * and selfStop.
     */
    private boolean started;

    @Override
    public void onCreate() {
        // Fails service creation outright when the plugin was not registered.
        if (!DownloaderPlugin.REGISTERED) {
            String errorMsg = "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK";
            Log.e(TAG, errorMsg);
            throw new RuntimeException(errorMsg);
        }
        // Stays null unless the deprecated getDataSourceFactory caches one;
        // createDataSourceFactory checks it.
        dataSourceFactory = null;
        // storage
        downloadStorage = new DownloadStorage(this.getApplicationContext().getDir("downloads-storage", Context.MODE_PRIVATE));
        // delayed messages
        messageHandler = new MessageHandler(Looper.getMainLooper());
        // start handler for downloads
        downloadHandler = new DownloadHandler(this.getApplicationContext(), downloadStorage, messageHandler);
        // service binder
        internalBinder = new DownloadServiceBinder(this);
        // broadcast receiver
        localBroadcastReceiver = new LocalBroadcastReceiver();
        // Started before the first download so its events find a registered receiver; start also
        // runs the low-storage check.
        localBroadcastReceiver.start();
        // start download
        downloadHandler.startNextDownload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "Download service started");
        started = true;
        startForeground();
        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopping Download service");
        started = false;
        if (downloadHandler != null) {
            // Nulled after stopping, so the public methods that check it become no-ops once the
            // service is destroyed.
            downloadHandler.stop();
            downloadHandler = null;
        }
        localBroadcastReceiver.stop();
        localBroadcastReceiver = null;
        try {
            // Persisted last, after the handler has stopped changing downloads.
            downloadStorage.persist();
        } catch (IOException e) {
            Log.e(TAG, "Error while closing storage: " + e.getMessage(), e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, separate from internalBinder, which is the one passed to
        // the notification provider.
        return new DownloadServiceBinder(this);
    }

    void createDownload(@NonNull Download download) throws IOException {
        // Saved and persisted before the created event fires; if persisting throws, no event is
        // sent.
        downloadStorage.save(download);
        downloadStorage.persist();
        messageHandler.fireDownloadCreated(download.getId());
        Log.i(TAG, "Created and saved download " + download.getId());
    }

    void startDownload(@NonNull String downloadId) {
        // Makes sure the service runs as a started service before work begins, so downloads can
        // continue after clients unbind.
        maybeStartService();
        if (downloadHandler != null) {
            downloadHandler.startDownload(downloadId);
        }
    }


    @NonNull
    List<Download> getDownloads() throws IOException {
        return downloadStorage.getDownloads();
    }

    @Nullable
    Download getDownload(@NonNull String downloadId) throws IOException {
        return downloadStorage.getDownload(downloadId);
    }

    void deleteDownload(@NonNull String downloadId) {
        // Unlike start, resume and pause, deletion does not start the service first.
        if (downloadHandler != null) {
            downloadHandler.deleteDownload(downloadId);
        }
    }

    void resumeDownload(@NonNull String downloadId) {
        maybeStartService();
        if (downloadHandler != null) {
            downloadHandler.resumeDownload(downloadId);
        }
    }

    void pauseDownload(@NonNull String downloadId) {
        maybeStartService();
        if (downloadHandler != null) {
            // A single user pause passes true with target IDLE, while the batch pauses below pass
            // false.
            downloadHandler.pauseDownload(downloadId, true, Download.STATE_IDLE);
        }
    }

    void startNextDownload() {
        maybeStartService();
        if (downloadHandler != null) {
            downloadHandler.startNextDownload();
        }
    }

    private void pauseAllDownloads() {
        // A read failure is logged and nothing is paused. Example: states LOADING, QUEUED, IDLE
        // give two pauses to IDLE and leave the third alone.
        List<Download>downloads = null;
        try {
            downloads = getDownloads();
        } catch (IOException e) {
            Log.e(TAG, "Error while getting downloads: " + e.getMessage(), e);
        }
        if (downloads != null) {
            for (Download download : downloads) {
                int downloadState = download.getState();
                if (downloadState == Download.STATE_LOADING || downloadState == Download.STATE_QUEUED) {
                    downloadHandler.pauseDownload(download.getId(), false, Download.STATE_IDLE);
                }
            }
        }
    }

    private void queueCurrentDownloads() {
        // Only LOADING downloads move to QUEUED; ones already queued keep their state.
        List<Download>downloads = null;
        try {
            downloads = getDownloads();
        } catch (IOException e) {
            Log.e(TAG, "Error while getting downloads: " + e.getMessage(), e);
        }
        if (downloads != null) {
            for (Download download : downloads) {
                int downloadState = download.getState();
                if (downloadState == Download.STATE_LOADING) {
                    downloadHandler.pauseDownload(download.getId(), false, Download.STATE_QUEUED);
                }
            }
        }
    }

    @Deprecated
    @NonNull
    DataSourceFactory getDataSourceFactory() {
        // Lazily creates one factory and caches it; from then on createDataSourceFactory also
        // returns this same instance.
        if (dataSourceFactory == null) {
            dataSourceFactory = new DefaultDataSourceFactory(this.getApplicationContext());
        }
        return dataSourceFactory;
    }

    @NonNull
    DataSourceFactory createDataSourceFactory() {
        // Until a factory is cached, each call returns a new one built on the application context.
        if (dataSourceFactory == null) {
            // no shared factory set, so create a fresh one
            return new DefaultDataSourceFactory(this.getApplicationContext());
        } else {
            return dataSourceFactory;
        }
    }

    private void maybeStartService() {
        // started is set right after the start request, before onStartCommand runs, so quick
        // repeated calls send only one start request.
        if (!started) {
            Log.i(TAG, "Starting Download service");
            Intent startIntent = new Intent(this.getApplicationContext(), DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Use +API 26 composed paradigm
                Log.d(TAG, "Starting foreground service");
                // From API 26 a service started this way must call startForeground soon;
                // onStartCommand does that.
                startForegroundService(startIntent);
            } else {
                // Use legacy paradigm
                startService(startIntent);
            }
            started = true;
        }
    }

    private void startForeground() {

        if (DownloaderPlugin.notificationProvider != null) {
            Notification n = DownloaderPlugin.notificationProvider.getNotification(internalBinder, getApplicationContext());
            int id = DownloaderPlugin.notificationProvider.getNotificationId();
            // startForeground needs a notification and a non-zero id; the id must also be positive
            // here. Otherwise the service stays in the background and only an error is logged.
            if (n != null && id > 0) {
                Log.d(TAG, "Promoting to foreground");
                startForeground(id, n);
                return;
            }
        }
        Log.e(TAG, "Cannot promote DownloadService to foreground with no notification");
    }

    private void stopForeground() {
        boolean keepNotification = false;
        if (DownloaderPlugin.notificationProvider != null) {
            keepNotification = DownloaderPlugin.notificationProvider.shouldKeepNotification(internalBinder);
        }
        Log.d(TAG, "Stopping foreground");
        // The argument removes the notification unless the provider asked to keep it.
        stopForeground(!keepNotification);
    }

    private void selfStop() {
        stopSelf();
        // Cleared so a later start, resume, pause or next-download call starts the service again.
        started = false;
    }
}
