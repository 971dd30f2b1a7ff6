/*
 * Loads a download manifest away from the caller's thread and returns the result on the main
 * thread. loadManifest posts a message to a handler that runs either on a private HandlerThread or
 * on a supplied Looper. handleMessage then runs onLoadManifest, which waits for the SDK, opens the
 * data source and passes a stream to Callbacks.parseManifest. It appends chunks offered by
 * downloadable plugins and posts the model or the error to the main looper. After either post, a
 * thread this class created is quit, so an instance that owns its thread serves one load.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.downloader.Downloadable;
import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.network.DataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a manifest on a background thread, lets the callbacks parse it and posts the resulting
 * download model or error back to the main thread.
 */
class ChunkProviderHandler implements Handler.Callback {
    /**
     * The only message kind; handleMessage dispatches on it.
     */
    private static final int MSG_LOAD_MANIFEST = 0;

    @NonNull
    private final Context context;
    @NonNull
    private final DataSourceFactory dataSourceFactory;
    @NonNull
    private final Callbacks callbacks;
    @NonNull
    private final Bundle bundle;

    /**
     * Bound to the main looper, so onManifestLoaded and onError always run on the main thread,
     * while parseManifest runs on the background handler.
     */
    private final Handler mainThread;
    private final Handler handler;
    /**
     * Null when a Looper was supplied; stop only quits a thread this instance started, never the
     * caller's looper.
     */
    private final HandlerThread handlerThread;

    /**
     * parseManifest is called on the background handler thread, and onError and onManifestLoaded
     * on the main thread, exactly one of the two per load.
     */
    public interface Callbacks {
        Download parseManifest(final String manifestUrl, DataSourceInputStream stream) throws IOException, InterruptedException;
        void onError(Exception e);
        void onManifestLoaded(Download model);
    }

    ChunkProviderHandler(@NonNull final Context context, @NonNull final DataSourceFactory dataSourceFactory,
                         @NonNull final Callbacks callbacks, @NonNull final Bundle bundle, final Looper looper) {
        // Keeps the application context instead of the caller's context.
        this.context = context.getApplicationContext();
        this.bundle = bundle;
        if (looper == null) {
            handlerThread = new HandlerThread("downloads", 4);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        } else {
            handlerThread = null;
            handler = new Handler(looper, this);
        }
        this.dataSourceFactory = dataSourceFactory;
        this.callbacks = callbacks;
        this.mainThread = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns at once; the URL travels as the message object and is parsed later on the handler's
     * looper.
     */
    void loadManifest(final String manifestUrlExt) {
        handler.obtainMessage(MSG_LOAD_MANIFEST, manifestUrlExt).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_MANIFEST:
                onLoadManifest((String) msg.obj);
                break;
        }

        // Returns true for every message, including unknown kinds, so none fall through to other
        // handling.
        return true;
    }

    /**
     * Stops the internal HandlerThread, if one was created.
     */
    private void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void onLoadManifest(final String manifestUrl) {
        DataSource dataSource = null;
        try {
            // sdk might not yet fully initialized
            PlayerSDK.waitForInitialization();

            dataSource = dataSourceFactory.createDataSource();
            Uri uri = Uri.parse(manifestUrl);
            DataSpec dataSpec = new DataSpec(uri);

            // The length returned by open is passed on as the stream's estimated size; the stream
            // does not use it to limit reads.
            long manfiestSize = dataSource.open(dataSpec);

            DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, manfiestSize);
            Download download = callbacks.parseManifest(manifestUrl, inputStream);

            // Runs after parseManifest, so plugin chunk indices come after those the parser
            // already generated, and addChunks adds to the chunks the parser set.
            DownloadChunk[] resourceChunks = getResources(download);
            if (resourceChunks != null) {
                download.addChunks(resourceChunks);
            }
            postModelToMainThread(download);
        } catch (Exception e) {
            postErrorToMainThread(e);
        } catch (Throwable e) {
            postErrorToMainThread(new RuntimeException("Unable to initialize SDK!", e));
        } finally {
            // Closes on success and failure alike; dataSource is still null if the wait or
            // createDataSource threw.
            closeQuietly(dataSource);
        }
    }

    @Nullable
    private DownloadChunk[] getResources(@NonNull Download model) {
        List<DownloadChunk> chunkList = new ArrayList<>();

        for (Downloadable d : PlayerSDK.getDownloadablePlugins()) {
            DownloadableResource[] resources = d.getResources(model.getRemoteUrl(), model.getLocalBaseFolder(), bundle);
            if (resources != null) {
                for (DownloadableResource r : resources) {
                    final DownloadChunk chunk = new DownloadChunk(r.uri, 4, r.type, -1, -1, 0, r.length);
                    chunk.index = model.generateChunkIndex();
                    chunk.file = r.target;
                    chunkList.add(chunk);
                }
            }
        }
        if (chunkList.size() == 0) {
            return null;
        }
        return chunkList.toArray(new DownloadChunk[chunkList.size()]);
    }

    /**
     * A close failure is ignored so it cannot replace a result that has already been posted.
     */
    private void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
        }
    }

    private void postModelToMainThread(final Download model) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onManifestLoaded(model);
            }
        });
        // Quitting only stops the background looper; the runnable is already queued on the main
        // looper and still runs.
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
}
