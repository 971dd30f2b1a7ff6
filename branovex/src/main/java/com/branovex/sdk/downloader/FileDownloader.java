/*
 * Downloads a single plain file as a download with one chunk. createModel applies the bundle's
 * header and query parameters, stores the callback and has a ChunkProviderHandler load the URL.
 * The handler calls parseManifest with the opened stream to build the one-chunk Download, then
 * calls onManifestLoaded or onError. These two methods add sideloaded subtitles and forward the
 * result to the ModelReadyCallback.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;

import java.io.File;
import java.io.IOException;

/**
 * File Downloader
 */

class FileDownloader extends Downloader implements ChunkProviderHandler.Callbacks {

    private final String downloadId;
    private final DrmConfiguration drmConfiguration;
    private final Looper downloadLooper;
    private final String baseFolder;
    private final boolean removeHdContent;
    private Context context;
    private DataSourceFactory dataSourceFactory;
    private ModelReadyCallback modelReadyCallback;
    private String manifestUrl;
    private ChunkProviderHandler handler;

    /**
     * Passes no looper, so the handler gets a null looper.
     */
    FileDownloader(@NonNull Bundle bundle, boolean removeHdContent) {
        //noinspection ConstantConditions
        this(bundle, removeHdContent, null);
    }

    FileDownloader(@NonNull Bundle bundle, boolean removeHdContent, Looper downloadLooper) {
        super(bundle);
        this.manifestUrl = bundle.getString("INTENT_URL");
        this.downloadId = bundle.getString("INTENT_DOWNLOAD_ID");
        this.baseFolder = bundle.getString("INTENT_DOWNLOAD_FOLDER");
        this.drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        this.removeHdContent = removeHdContent;
        this.downloadLooper = downloadLooper;
    }

    @Override
    void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull ModelReadyCallback modelReadyCallback) {

        // The parameters must be in the factory before the handler is built, because the handler
        // loads the URL through this factory.
        this.setDataSourceFactoryParams(dataSourceFactory);
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.modelReadyCallback = modelReadyCallback;
        handler = new ChunkProviderHandler(context, dataSourceFactory, this, bundle, downloadLooper);
        handler.loadManifest(manifestUrl);
    }

    @Override
    public void onError(Exception e) {
        // The callback is null until createModel runs, and events that arrive before then are
        // dropped.
        if (modelReadyCallback != null) {
            modelReadyCallback.onError(e);
        }
    }

    @Override
    public void onManifestLoaded(Download download) {
        if (modelReadyCallback != null) {
            addSideloadedTracks(download);
            modelReadyCallback.onModelAvailable(download);
        }
    }

    @Override
    public Download parseManifest(String manifestUrl, DataSourceInputStream in) throws IOException, InterruptedException {
        // Builds the model from the id, folder and DRM settings read from the bundle in the
        // constructor.
        Download d = new Download(downloadId, manifestUrl, new File(baseFolder), false);
        d.setDrmConfiguration(drmConfiguration);
        Uri uri = Uri.parse(manifestUrl);
        // content type 3: plain file
        DownloadChunk chunk = new DownloadChunk(uri, 3, -1, -1, -1, 0, in.getEstimatedSize());
        // The single chunk takes the download's first generated chunk index and track 0, and its
        // size is the stream's estimate.
        chunk.index = d.generateChunkIndex();
        chunk.trackIndex = 0;
        // The local path is the folder joined with the URL's last path segment. For example, a URL
        // ending in movie.mp4 gives baseFolder + "/movie.mp4". That path also serves as the local
        // manifest URL.
        chunk.file = baseFolder + "/" + uri.getLastPathSegment();
        d.setChunks(new DownloadChunk[]{chunk});
        d.setLocalManifestUrl(chunk.file);
        d.setContentType(3);
        return d;
    }
}
