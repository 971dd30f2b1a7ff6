package com.branovex.sdk.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DownloadServiceBinder extends Binder {

    private static final String TAG = "DownloadServiceBinder";

    @NonNull
    private final DownloadService downloadService;

    DownloadServiceBinder(@NonNull DownloadService downloadService) {
        this.downloadService = downloadService;
    }

    /**
     * Returns the DataSourceFactory shared by the DownloadService.
     *
     * @return instance of DataSourceFactory created using context of the DownloaderService
     * @deprecated Use INTENT_HEADER_PARAMS_BUNDLE or INTENT_QUERY_PARAMS_BUNDLE constants
     * to inform custom params in the Bundle passed to prepareDownload instead
     */
    @Deprecated
    @NonNull
    public DataSourceFactory getDataSourceFactory() {
        Log.w(TAG, "Call to deprecated method getDataSourceFactory. Use INTENT_HEADER_PARAMS_BUNDLE" +
                " or INTENT_QUERY_PARAMS_BUNDLE constants to inform custom params in the Bundle passed" +
                " to prepareDownload instead. This method will be removed in a future release.");
        return downloadService.getDataSourceFactory();
    }

    @NonNull
    public List<Download> getDownloads() throws IOException {
        return downloadService.getDownloads();
    }

    @Nullable
    public Download findDownloadById(@NonNull String downloadId) {
        try {
            return downloadService.getDownload(downloadId);
        } catch (IOException e) {
            // we should signal this to the caller
            return null;
        }
    }

    public void deleteDownload(@NonNull String downloadId) {
        downloadService.deleteDownload(downloadId);
    }

    public void resumeDownload(@NonNull String downloadId) {
        downloadService.resumeDownload(downloadId);
    }

    public void pauseDownload(@NonNull String downloadId) {
        downloadService.pauseDownload(downloadId);
    }

    /**
     * @param download      to be created
     * @param startDownload if set to true the download will be started after creation
     * @throws IOException if the download cannot be saved
     */
    public void createDownload(@NonNull Download download, boolean startDownload) throws IOException {
        // add the side-loaded subtitle track chunks to the download
        addSideloadedTracks(download);
        downloadService.createDownload(download);
        if (startDownload) {
            downloadService.startDownload(download.getId());
        }
    }

    public void resumeQueuedDownloads() {
        downloadService.startNextDownload();
    }

    /**
     * This method will create a Download model object for a MediaItem based on the params passed
     * in the Bundle.
     *
     * @param context  in which this method and Bundle is being called, not necessarily the same
     *                 Context as the one provided to the DownloadService
     * @param bundle   with the params required to generate the model, which supports having header
     *                 and query parameters with customData using their correspondent prefix. Refer
     *                 to Downloader.Params for a reference of constants and features available.
     * @param callback to invoke with the model or an error.
     */
    public void prepareDownload(@NonNull Context context,
                                @NonNull Bundle bundle,
                                @Nullable Downloader.ModelReadyCallback callback) {
        Downloader downloader = Downloader.build(bundle);
        if (downloader != null) {
            // We need to create the DataSourceFactory using the service's context.
            DataSourceFactory dataSourceFactory = downloadService.createDataSourceFactory();
            downloader.createModel(context, dataSourceFactory, new Downloader.ModelReadyCallback() {
                @Override
                public void onError(@NonNull Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onModelAvailable(@NonNull Download download) {
                    if (callback != null) {
                        callback.onModelAvailable(download);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(new Exception("No valid downloader found"));
            }
        }
    }

    private void addSideloadedTracks(@NonNull Download download) {
        Track[] selectedSubTracks = download.getSelectedSubtitleTracksOriginal();
        if (selectedSubTracks != null && selectedSubTracks.length > 0) {
            // search and add side-loaded tracks to the model
            // TODO: these chunks do not contain the required headers to download the file themselves
            // so we may need to add the headers to the Chunk class as well and check if they are
            // already set or not, to override the request with these headers if necessary.
            List<DownloadChunk> chunks = new LinkedList<>();
            for (Track selectedSubTrack : selectedSubTracks) {
                SubtitleTrack subTrack = (SubtitleTrack) selectedSubTrack;
                if (subTrack.getSideloaded()) {
                    DownloadChunk chunk = new DownloadChunk(Uri.parse((subTrack).getUrl()), 2,
                            2, -1,
                            -1, 0, -1);
                    chunk.trackIndex = subTrack.getTrackIndex();
                    chunk.index = download.generateChunkIndex();
                    chunk.file = DownloadChunk.getFile(chunk, download.getLocalBaseFolder().getAbsolutePath(), "").getAbsolutePath();
                    chunks.add(chunk);
                }
            }
            if (chunks.size() > 0) {
                DownloadChunk[] chunkArray = new DownloadChunk[chunks.size()];
                chunks.toArray(chunkArray);
                // add chunks to the model
                download.addChunks(chunkArray);
            }
        }
    }
}
