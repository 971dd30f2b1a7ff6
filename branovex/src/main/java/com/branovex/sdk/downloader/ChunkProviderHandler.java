/*
 * Loads a download's manifest on a background looper and hands the result back on the main thread.
 * loadManifest queues the URL, and handleMessage runs onLoadManifest on that looper.
 * onLoadManifest waits for SDK initialization, opens a DataSource on the URL and lets
 * Callbacks.parseManifest turn the stream into a Download. It then appends extra chunks supplied
 * by the SDK's downloadable plugins. Either onManifestLoaded or onError is then posted to the main
 * thread, and stop quits the worker thread if this handler created it. Each instance therefore
 * serves one load when it owns its thread.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.Downloadable;
import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Internally used to load and parse the manifest of a download off the main thread.
 */
class ChunkProviderHandler implements Handler.Callback {

    /**
     * Worker thread created only when no looper is passed in, and null otherwise; it is the only
     * thing stop ever quits.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Bound to the main looper, so Callbacks.onManifestLoaded and onError always run there, while
     * parseManifest runs on the worker.
     */
    private final Handler mainThread;
    private final DataSourceFactory dataSourceFactory;
    @NonNull
    private final Context context;
    @NonNull
    private final Callbacks callbacks;
    /**
     * Forwarded unchanged to every downloadable plugin in getResources.
     */
    @NonNull
    private final Bundle bundle;
    private static final int MSG_LOAD_MANIFEST = 0;

    /**
     * Creates a new Chunk Provider handler.
     *
     * @param context               application context
     * @param dataSourceFactory     data source factory to create a source for loading the download
     *                              descriptor
     * @param callbacks             callbacks for manifest parsing, results and error handling.
     * @param bundle                bundle with additional download parameters
     * @param downloadLooper        looper that should be used for running the download work. If
     *                              {@code null} a new thread will be created and used.
     */
    ChunkProviderHandler(@NonNull Context context,
                         @NonNull DataSourceFactory dataSourceFactory,
                         @NonNull Callbacks callbacks,
                         @NonNull Bundle bundle,
                         Looper downloadLooper) {
        // Only the application context is kept, so a shorter-lived context such as an Activity is
        // not retained by the worker.
        this.context = context.getApplicationContext();
        this.bundle = bundle;
        // The own thread must be started before its looper is read, because the looper exists only
        // once the thread runs.
        if (downloadLooper == null) {
            handlerThread = new HandlerThread("downloads", 4);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        } else {
            this.handlerThread = null;
            this.handler = new Handler(downloadLooper, this);
        }
        this.dataSourceFactory = dataSourceFactory;
        this.callbacks = callbacks;
        this.mainThread = new Handler(Looper.getMainLooper());
    }

    /**
     * Can be called from any thread; the URL travels in msg.obj and is parsed later on the
     * handler's looper, so this returns before any network work happens.
     */
    void loadManifest(String url) {
        Message msg = handler.obtainMessage(MSG_LOAD_MANIFEST);
        msg.obj = url;
        msg.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown message codes are ignored but still reported as handled by returning true.
        switch (msg.what) {
            case MSG_LOAD_MANIFEST: {
                onLoadManifest((String) msg.obj);
                break;
            }
        }
        return true;
    }

    /**
     * A caller-supplied looper is left running; only the self-created thread is quit, which also
     * drops any load still queued on it.
     */
    private void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void onLoadManifest(String url) {
        DataSource dataSource = null;
        try {
            // Blocks the worker until the SDK is ready; a non-Exception Throwable raised here or
            // later is wrapped in the RuntimeException below.
            PlayerSDK.waitForInitialization();

            dataSource = dataSourceFactory.createDataSource();
            Uri uri = Uri.parse(url);
            DataSpec dataSpec = new DataSpec(uri);
            // The length reported by open is passed on as the stream's estimated size.
            long availLen = dataSource.open(dataSpec);
            DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, availLen);
            // Parsing consumes the stream on this worker thread; any exception from it, or from
            // collecting plugin resources, skips straight to the error path.
            Download download = callbacks.parseManifest(url, dataSourceInputStream);
            DownloadChunk[] arr = getResources(download);
            if (arr != null) {
                download.addChunks(arr);
            }
            // Exactly one of the result or the error is posted per load, and both paths call stop.
            postModelToMainThread(download);
        } catch (final Exception e) {
            postErrorToMainThread(e);
        } catch (final Throwable t) {
            postErrorToMainThread(new RuntimeException("Unable to initialize SDK!", t));
        } finally {
            // Runs on every path, after the result or error has already been posted.
            closeQuietly(dataSource);
        }
    }

    /**
     * Returns with optional external resources
     */
    @Nullable
    private DownloadChunk[] getResources(@NonNull final Download download) {
        // Each plugin's resources become chunks that get an index from the download and the
        // plugin's target path. Null is returned instead of an empty array so the caller skips
        // addChunks. For example, plugins returning 1 and 2 resources yield 3 chunks, indexed in
        // plugin order.
        DownloadChunk[] resources = null;
        List<DownloadChunk> list = new ArrayList<>();
        // get resources
        for (Downloadable r : PlayerSDK.getDownloadablePlugins()) {
            DownloadableResource[] arr = r.getResources(download.getRemoteUrl(),
                    download.getLocalBaseFolder(),
                    bundle);
            if (arr != null) {
                for (DownloadableResource res : arr) {
                    // Only uri, type and length vary per resource; the other constructor arguments
                    // are the same for every plugin resource.
                    DownloadChunk chunk = new DownloadChunk(res.uri, 4, res.type, -1, -1, 0, res.length);
                    chunk.index = download.generateChunkIndex();
                    chunk.file = res.target;
                    list.add(chunk);
                }
            }
        }

        if (list.size() != 0) {
            resources = new DownloadChunk[list.size()];
            list.toArray(resources);
        }
        return resources;
    }


    /**
     * A failing close is ignored so it cannot turn an already posted result into an error.
     */
    private void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
        }
    }


    private void postModelToMainThread(final Download download) {
        // The Runnable is queued before stop runs, so quitting the worker does not prevent the
        // main thread from delivering the result.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onManifestLoaded(download);
            }
        });
        stop();
    }


    private void postErrorToMainThread(final Exception e) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onError(e);
            }
        });
        stop();
    }

    /**
     * parseManifest is invoked on the worker looper and must return the model; onError and
     * onManifestLoaded are invoked on the main thread.
     */
    public interface Callbacks {
        /**
         * Callback called whenever an error happens during the download creation.
         *
         * @param e error
         */
        void onError(Exception e);

        /**
         * Callback called whenever the creation of the download is completed.
         *
         * @param download model which hold all qualities and information about the download
         */
        void onManifestLoaded(Download download);

        /**
         * Callback called in order to parse the manifest
         */
        Download parseManifest(String url, DataSourceInputStream inputStream) throws BranovexPlayerException, IOException, InterruptedException;
    }

}
