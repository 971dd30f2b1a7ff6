/*
 * Runs all download control on one background HandlerThread: the public methods only post
 * messages, and handleMessage runs them one at a time in the order they were posted. Starting a
 * download marks it queued. maybeStartNextDownload then picks the current, loading or queued
 * download, checks disk space, and fetches a DRM license first if one is needed. Otherwise it
 * fills the multi-threaded loader with chunk loadables until the loader has no capacity. Loader
 * and license callbacks record the outcome and post MSG_DOWNLOAD_NEXT to continue.
 * currentDownloadId, waitingForTasks and waitingForTasksCount are shared by these paths and say
 * which download owns the loader and how many chunk loads must finish before it is done.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.DefaultDataSourceFactory;
import com.branovex.android.player.DrmLicenseLoader;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.FileHelper;
import com.branovex.media3.exoplayer.upstream.Loader;
import com.branovex.media3.exoplayer.upstream.RetryCounter;
import com.branovex.media3.common.util.Assertions;

import java.io.IOException;
import java.util.List;

/**
 * Every handled message returns true, so the Handler treats it as consumed.
 */
class DownloadHandler implements Handler.Callback {
    private static final String TAG = "DownloadHandler";
    private static final int MSG_DOWNLOAD_PROGRESS = 0;
    private static final int MSG_DOWNLOAD_START = 1;
    private static final int MSG_DOWNLOAD_DELETE = 2;
    private static final int MSG_DOWNLOAD_RESUME = 3;
    private static final int MSG_DOWNLOAD_PAUSE = 4;
    private static final int MSG_DOWNLOAD_NEXT = 5;
    private static final int MSG_DOWNLOAD_SHUTDOWN = 7;
    /**
     * Minimum gap between fireProgress calls. The timestamp is one field for all downloads, so
     * progress events are limited to about one per second overall, not per download.
     */
    private static final long MIN_PROGRESS_PERIOD_MS = 1000;

    private final @NonNull DownloadStorage downloadStorage;
    private final Handler handler;
    private final @NonNull MessageHandler messageHandler;
    private final HandlerThread handlerThread;
    private final DownloadLoader loader;
    private final @NonNull Loader.Callback downloadHandlerCallback = new LoaderCallback();
    private @NonNull DefaultDataSourceFactory dataSourceFactory;
    /**
     * Id of the download whose chunks were last handed to the loader, or null when none. It is set
     * in startLoadingChunk and cleared by cancelLoad or on completion. findNextDownload prefers
     * this download while it is still loading or queued.
     */
    private volatile String currentDownloadId;
    /**
     * Number of chunk loads still running after a download has no more chunks to start. Each
     * completed chunk decrements it, and reaching 0 marks the download done. Errors and cancels
     * reset it to 0.
     */
    private int waitingForTasksCount;
    private boolean waitingForTasks;
    /**
     * Set once a download is found and cleared when the queue runs empty, so
     * fireDownloadCompletedAll is sent once per run rather than on every empty MSG_DOWNLOAD_NEXT.
     */
    private boolean isRunning;
    /**
     * Both timestamps start at 0, so the first progress message always persists metadata and
     * reports progress.
     */
    private long lastMetadataPersistedTimestampMs;
    private long lastProgressReportTimestampMs;

    /**
     * Starts the handler thread at once, so messages can be posted as soon as the constructor
     * returns.
     */
    DownloadHandler(@NonNull final Context context, @NonNull final DownloadStorage downloadStorage, final @NonNull MessageHandler mainHandlerCallback) {
        Log.d(TAG, "Created");
        this.downloadStorage = downloadStorage;
        this.messageHandler = mainHandlerCallback;
        dataSourceFactory = new DefaultDataSourceFactory(context);

        handlerThread = new HandlerThread("Download-Handler", 4);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        loader = new MultiThreadedLoader("Offline-Downloader", DownloaderPlugin.NUM_PARALLEL_DOWNLOADS, DownloaderPlugin.DOWNLOADER_THREADS_PRIORITY);
    }

    /**
     * Only posts the request; the state checks and queuing happen in onStartDownload on the
     * handler thread.
     */
    void startDownload(@NonNull String downloadId) {
        Message msg = handler.obtainMessage(MSG_DOWNLOAD_START);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    /**
     * Posting, rather than calling maybeStartNextDownload directly, lets callbacks finish their
     * own bookkeeping before the queue is scanned again.
     */
    void startNextDownload() {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_NEXT);
        message.sendToTarget();
    }

    void deleteDownload(@NonNull String downloadId) {
        Message msg = handler.obtainMessage(MSG_DOWNLOAD_DELETE);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    /**
     * Resume takes the same path as start, so it only works on a download that is idle or in
     * error.
     */
    void resumeDownload(@NonNull String downloadId) {
        Message msg = handler.obtainMessage(MSG_DOWNLOAD_RESUME);
        msg.obj = downloadId;
        msg.sendToTarget();
    }

    /**
     * startNext travels in arg1 as 1 or 0, and newState is stored unchanged by onPauseDownload.
     */
    void pauseDownload(@Nullable String downloadId, boolean startNext, int newState) {
        Message msg = handler.obtainMessage(MSG_DOWNLOAD_PAUSE);
        msg.obj = downloadId;
        msg.arg1 = startNext ? 1 : 0;
        msg.arg2 = newState;
        msg.sendToTarget();
    }

    /**
     * Shutdown is processed in order behind any messages already queued before it.
     */
    void stop() {
        Message msg = handler.obtainMessage(MSG_DOWNLOAD_SHUTDOWN);
        msg.sendToTarget();
    }

    /**
     * The byte count travels in arg2, so it is limited to the int range of a single chunk report.
     */
    void reportProgress(String downloadId, int bytesRead, boolean persist) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_PROGRESS);
        message.obj = downloadId;
        message.arg1 = persist ? 1 : 0;
        message.arg2 = bytesRead;
        message.sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DOWNLOAD_PROGRESS:
                onChunkProgress((String) msg.obj, msg.arg1 > 0, msg.arg2);
                break;
            case MSG_DOWNLOAD_START:
                onStartDownload((String) msg.obj);
                break;
            // Resume is deliberately the same as start.
            case MSG_DOWNLOAD_RESUME:
                onStartDownload((String) msg.obj);
                break;
            case MSG_DOWNLOAD_DELETE:
                onDeleteDownload((String) msg.obj);
                break;
            case MSG_DOWNLOAD_PAUSE:
                onPauseDownload((String) msg.obj, msg.arg1 == 1, msg.arg2);
                break;
            case MSG_DOWNLOAD_NEXT:
                onStartNext();
                break;
            case MSG_DOWNLOAD_SHUTDOWN:
                onShutdown();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Looper.quit ends the loop without processing messages still in the queue, so any requests
     * posted after stop are never handled.
     */
    private void onShutdown() {
        loader.release();
        handlerThread.quit();
    }

    /**
     * Only idle or failed downloads can start. They are moved to QUEUED, reported as started, and
     * then the loader is filled if it has room; if another download holds the loader, this one
     * waits in the queue. Any exception is reported as a download error for this id.
     */
    private void onStartDownload(@NonNull String downloadId) {
        try {
            Download download = downloadStorage.getDownload(downloadId);

            if (download == null) {
                Log.w(TAG, "Download with ID " + downloadId + " not found! Can not start download");
                return;
            }

            // A download that is already queued, loading or done is left unchanged and only a
            // warning is logged.
            if (download.getState() != Download.STATE_IDLE &&
                    download.getState() != Download.STATE_ERROR) {
                Log.w(TAG, "Download " + downloadId + " is in state " + download.getState() + " and can not be started!");
                return;
            }

            downloadStorage.setDownloadState(downloadId, Download.STATE_QUEUED);
            if (DownloaderPlugin.DEBUG) {
                Log.i(TAG, "Queued download " + download.getId());
            }

            messageHandler.fireDownloadStarted(downloadId);
            maybeStartNextDownload();
        } catch (Exception e) {
            Log.e(TAG, "Error starting download: " + downloadId + ", " + e.toString());
            messageHandler.fireDownloadError(downloadId, e);
        }
    }

    /**
     * Cancels the loader only when the deleted download owns it, then removes its files and its
     * storage record.
     */
    private void onDeleteDownload(@NonNull String downloadId) {
        try {
            Download download = downloadStorage.getDownload(downloadId);

            if (download == null) {
                Log.w(TAG, "Download with ID " + downloadId + " not found! Can not delete download");
                return;
            }

            // Read before cancelLoad runs, so a delete that stops the active download still lets
            // the queue move on; if nothing was loading, no new download is started.
            boolean startNextDownload = isLoading();

            if (isCurrentDownload(download)) {
                cancelLoad();
            }

            FileHelper.deleteRecursive(download.getLocalBaseFolder());
            downloadStorage.delete(downloadId);
            messageHandler.fireDownloadDeleted(downloadId);
            Log.i(TAG, "Deleted download " + downloadId);

            if (startNextDownload) {
                maybeStartNextDownload();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting download: " + downloadId + ", " + e.toString());
            messageHandler.fireDownloadError(downloadId, e);
        }
    }

    /**
     * Only queued or loading downloads change state. Any other state is ignored without an event.
     */
    private void onPauseDownload(@NonNull String downloadId, boolean startNext, int newState) {
        try {
            Download download = downloadStorage.getDownload(downloadId);

            if (download == null) {
                Log.w(TAG, "Download with ID " + downloadId + " not found! Can not pause download");
                return;
            }

            if (download.getState() == Download.STATE_QUEUED ||
                    download.getState() == Download.STATE_LOADING) {
                if (isCurrentDownload(download)) {
                    cancelLoad();
                }
                downloadStorage.setDownloadState(downloadId, newState);
                messageHandler.fireDownloadStopped(downloadId);

                Log.i(TAG, (newState == Download.STATE_IDLE ? "Paused" : "Queued") + " download " + downloadId);

                if (startNext) {
                    maybeStartNextDownload();
                } else {
                    // When the caller does not want the queue to continue, it only checks whether
                    // any queued or loading download remains, and reports that everything has
                    // completed if none does.
                    Download nextDownload = findNextDownload(false);
                    if (nextDownload == null) {
                        messageHandler.fireDownloadCompletedAll();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error pausing download: " + downloadId + ", " + e.toString());
            messageHandler.fireDownloadError(downloadId, e);
        }
    }

    /**
     * MSG_DOWNLOAD_NEXT has no download id, so a storage failure here is only logged.
     */
    private void onStartNext() {
        try {
            maybeStartNextDownload();
        } catch (IOException e) {
            Log.e(TAG, "Error starting next download: " + e.toString());
        }
    }

    /**
     * Adds a chunk's byte count to the stored total and throttles both metadata writes and
     * progress events. Example with a 5000 ms persist interval, last persisted at 10000: a call at
     * 13000 does not persist, and a call at 15000 persists and moves the mark to 15000.
     */
    private void onChunkProgress(String downloadId, boolean persist, int bytesLoaded) {
        boolean needMetadataPersist = true;
        long currentTimeMs = System.currentTimeMillis();

        // An interval of 0 turns throttling off, so every call persists the metadata.
        if (DownloaderPlugin.METADATA_PERSIST_INTERVAL_MS != 0) {
            needMetadataPersist = currentTimeMs - lastMetadataPersistedTimestampMs >= DownloaderPlugin.METADATA_PERSIST_INTERVAL_MS;
            if (needMetadataPersist) {
                lastMetadataPersistedTimestampMs = currentTimeMs;
            }
        }

        // Example: last report at 2000 and now 2600, so no event is fired, but the bytes below are
        // still counted.
        final boolean progress = currentTimeMs - lastProgressReportTimestampMs >= MIN_PROGRESS_PERIOD_MS;
        if (progress) {
            lastProgressReportTimestampMs = currentTimeMs;
        }

        // Late chunk reports for a paused or failed download are dropped so its byte total stops
        // growing. If the lookup throws, the bytes are still counted.
        try {
            final Download download = downloadStorage.getDownload(downloadId);
            if (download != null && (download.getState() == Download.STATE_IDLE ||
                    download.getState() == Download.STATE_ERROR)) {
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to access download while checking progress: " + e.getMessage(), e);
        }

        try {
            downloadStorage.incrementDownloadedBytes(downloadId, needMetadataPersist, bytesLoaded);
        } catch (IOException e) {
            Log.e(TAG, "Error while storing download state after progress: " + e.getMessage(), e);
        }

        if (progress) {
            messageHandler.fireProgress(downloadId);
        }
    }

    /**
     * Frees room by cancelling running loads when the loader is full. currentDownloadId is set
     * before loading starts so isCurrentDownload already matches while the chunk is in flight.
     */
    private void startLoadingChunk(DownloadChunkLoadable loadable, Loader.Callback callback) {
        if (!loader.hasCapacity()) {
            loader.cancelLoading();
        }
        currentDownloadId = loadable.getDownloadId();
        // The loader is given this handler thread's looper together with the default VOD retry
        // counter.
        loader.startLoading(handlerThread.getLooper(), loadable, callback, RetryCounter.DEFAULT_VOD);
    }

    private boolean isLoading() {
        return loader != null && loader.isLoading();
    }

    private boolean hasCapacity() {
        return loader != null && loader.hasCapacity();
    }

    private boolean isCurrentDownload(@NonNull Download download) {
        return currentDownloadId != null && currentDownloadId.equals(download.getId());
    }

    /**
     * Clears ownership before cancelling, so findNextDownload no longer prefers this id.
     * cancelLoading is issued only when something is still loading.
     */
    private void cancelLoad() {
        currentDownloadId = null;
        if (loader != null && loader.isLoading()) {
            loader.cancelLoading();
        }
    }

    /**
     * Order matters: capacity is checked first, then the chosen download, then disk space, then
     * any chunks still pending. Example: three chunk loads are still running when no chunks
     * remain, so waitingForTasksCount becomes 3 and each completion decrements it. Until it
     * reaches 0, this method returns early and no other download starts.
     */
    private void maybeStartNextDownload() throws IOException {
        if (!hasCapacity()) {
            return;
        }

        Download download = findNextDownload(false);

        // When there is not enough space, only the low-storage event is fired and the download
        // keeps its state, so a later MSG_DOWNLOAD_NEXT will try it again.
        if (download != null && !DiskSpaceUtils.isEnoughDiskSpaceAvailable(download.getLocalBaseFolder())) {
            messageHandler.fireStorageLow(true);
            return;
        }

        if (download == null) {
            if (isRunning) {
                messageHandler.fireDownloadCompletedAll();
                Log.i(TAG, "No more downloads found in queue, stopping service");
                isRunning = false;
            }
            return;
        }

        isRunning = true;

        if (waitingForTasksCount > 0) {
            // Don't do anything until all running chunks are downloaded.
            return;
        }

        // Marking it LOADING before the license or chunk work makes findNextDownload pick it first
        // on the next pass.
        downloadStorage.setDownloadState(download.getId(), Download.STATE_LOADING);

        // The factory is shared across downloads, so the previous download's headers and query
        // parameters are cleared before this one's are applied.
        dataSourceFactory.clearHeaderParameters();
        dataSourceFactory.clearQueryParameters();
        Downloader.setDataSourceFactoryParams(dataSourceFactory, download.getHeaderParams(), download.getQueryParams());

        // The license is fetched before any chunk. Both license callbacks post MSG_DOWNLOAD_NEXT,
        // which comes back here for the same LOADING download and starts its chunks once
        // drmLicenseLoaded() reports true.
        if (download.getDrmConfiguration() != null && !download.drmLicenseLoaded()) {
            Log.d(TAG, "Fetching license, download id: " + download.getId());
            DrmLicenseLoader licenseLoader = new DrmLicenseLoader.Builder(PlayerSDK.getContext(),
                download.getRemoteUrl(),
                download.getDrmConfiguration(),
                new DrmLicenseLoaderCallback(download.getId()))
                .contentType(download.getContentType())
                .mergeVideoTracks(download.getMergeVideoTracks())
                .dataSourceFactory(dataSourceFactory)
                .get();

            licenseLoader.load();
        } else {
            // Starts one chunk per pass until the loader is full. A null chunk means nothing is
            // left to start: the download waits for running loads, or is marked done at once when
            // none are running.
            while (hasCapacity()) {
                try {
                    DownloadChunk chunk = download.getNextDownloadChunk(dataSourceFactory);
                    if (chunk != null) {
                        // Marked started before loading; onLoadCanceled clears the flag again.
                        chunk.started = true;
                        DownloadChunkLoadable currentLoadable = new DownloadChunkLoadable(dataSourceFactory.createDataSource(), download, chunk, this);

                        if (DownloaderPlugin.DEBUG) {
                            Log.d(TAG, "Chunk download queued: " + currentLoadable);
                        }

                        startLoadingChunk(currentLoadable, downloadHandlerCallback);
                        continue;
                    }
                    int currentTasksCounts = loader.count();

                    if (currentTasksCounts > 0) {
                        // Completion is then handled by onLoadCompleted counting these loads down
                        // to 0.
                        waitingForTasksCount = currentTasksCounts;
                        waitingForTasks = true;
                    } else {
                        downloadStorage.setDownloadState(download.getId(), Download.STATE_DONE);
                        messageHandler.fireDownloadCompleted(download.getId());
                        currentDownloadId = null;
                        startNextDownload();
                    }

                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Error while searching for next dynamic chunk: " + e.getMessage(), e);
                    waitingForTasks = false;
                    waitingForTasksCount = 0;
                    downloadStorage.setDownloadState(download.getId(), Download.STATE_ERROR);
                    cancelLoad();
                    messageHandler.fireDownloadError(download.getId(), e);
                    startNextDownload();
                    break;
                }
            }
        }
    }

    /**
     * Priority order: the current download if it is still loading or queued, then any LOADING
     * download in storage, then any QUEUED one, then an IDLE one only when includePaused is set.
     * Example: the current id points at a DONE download, so it is discarded and the storage search
     * begins.
     */
    @Nullable Download findNextDownload(boolean includePaused) throws IOException {
        Download download = null;
        if (currentDownloadId != null) {
            // Use the current download by default
            download = downloadStorage.getDownload(currentDownloadId);
            Assertions.checkNotNull(download);
            if (download != null && (download.getState() != Download.STATE_LOADING && download.getState() != Download.STATE_QUEUED)) {
                download = null;
            }
        }
        if (download == null) {
            // Prefer downloads in state 1, then state 0
            download = downloadStorage.getDownloadByState(Download.STATE_LOADING);
        }
        if (download == null) {
            download = downloadStorage.getDownloadByState(Download.STATE_QUEUED);
        }
        if (download == null && includePaused) {
            download = downloadStorage.getDownloadByState(Download.STATE_IDLE);
        }
        return download;
    }

    /**
     * Bound to one download id, because the license loader reports only success or failure.
     */
    private class DrmLicenseLoaderCallback implements DrmLicenseLoader.Callback {
        private @NonNull String downloadId;

        DrmLicenseLoaderCallback(@NonNull String downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        public void onError(BranovexPlayerException exception) {
            Log.e(TAG, "Error while fetching license: " + exception.getMessage(), exception);
            try {
                waitingForTasks = false;
                waitingForTasksCount = 0;
                downloadStorage.setDownloadState(downloadId, Download.STATE_ERROR);
                cancelLoad();
                messageHandler.fireDownloadError(downloadId, exception);
            } catch (IOException e1) {
                Log.e(TAG, "Error while retrieving download by state: " + e1.getMessage(), e1);
            }
            startNextDownload();
        }

        @Override
        public void onLicenseLoaded() {
            Log.d(TAG, "License loaded");
            startNextDownload();
        }

        @Override
        public void onLicenseRemoved() {
            // This loader only fetches licences; no removal is requested here.
        }
    }

    private class LoaderCallback implements Loader.Callback {

        @Override
        public void onLoadCanceled(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released, RetryCounter retryCounter) {
            DownloadChunkLoadable l = (DownloadChunkLoadable) loadable;
            if (DownloaderPlugin.DEBUG) {
                Log.i(TAG, "Chunk download canceled: " + l);
            }
            // The canceled chunk's temporary file is deleted, so it is downloaded again from its
            // start (a completed file is kept and found by load()); a load canceled before it ran
            // has not cleared started.
            l.getChunk().started = false;
            l.getChunk().finished = false;
            l.getChunk().bytesRead = 0;
            if (l.getChunk().track != null) {
                // Notify the track about the canceled chunk
                l.getChunk().track.chunkDownloadFailed(l.getChunk());
            }
            try {
                final Download download = downloadStorage.getDownload(l.getDownloadId());
                if (download != null && download.getState() != Download.STATE_ERROR) {
                    // Do not overwrite the failed state
                    downloadStorage.setDownloadState(l.getDownloadId(), Download.STATE_IDLE);
                }
                // cancelLoad also cancels the download's other running chunks, so one cancel stops
                // the whole download.
                waitingForTasks = false;
                waitingForTasksCount = 0;
                cancelLoad();
            } catch (IOException e) {
                Log.e(TAG, "Error while saving download state: " + e.getMessage(), e);
            }
            startNextDownload();
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, RetryCounter retryCounter) {
            DownloadChunkLoadable l = (DownloadChunkLoadable) loadable;

            if (l.isLoadCanceled()) {
                onLoadCanceled(loadable, 0, 0, false, retryCounter);
                return;
            }

            if (DownloaderPlugin.DEBUG) {
                Log.i(TAG, "Chunk download complete: " + l);
            }
            if (l.getChunk().track != null) {
                // Looks for the earliest same-type chunk still in the loader list. Example: the
                // completed chunk starts at 6 s and the list holds same-type chunks at 4 s and 2
                // s, so the 2 s chunk becomes the predecessor. If none starts earlier, the
                // completed chunk is passed as its own predecessor.
                DownloadChunk predecessorChunk = l.getChunk();
                List<Loader.Loadable> loadables = DownloadHandler.this.loader.getLoadableList();
                for (Loader.Loadable current : loadables) {
                    DownloadChunk chunk = ((DownloadChunkLoadable) current).getChunk();
                    if (predecessorChunk.chunkType == chunk.chunkType && predecessorChunk.mediaStartUs > chunk.mediaStartUs) {
                        predecessorChunk = chunk;
                    }
                }
                // Notify the track about the downloaded chunk
                l.getChunk().track.chunkDownloadCompleted(l.getChunk(), predecessorChunk);
            }

            // Report the bytes of chunks that are neither range requests nor cached
            if (!l.getChunk().rangeRequest && !l.getChunk().cached) {
                // Passes true for persist, since this is the final count for the chunk.
                onChunkProgress(l.getDownloadId(), true, (int) l.getChunk().bytesRead);
            }

            try {
                // Recorded by chunk index even when the progress write above has failed.
                downloadStorage.finishedChunkDownload(l.getDownloadId(), l.getChunk().index);
            } catch (IOException e) {
                Log.e(TAG, "Error while saving download state: " + e.getMessage(), e);
            }

            try {
                Download download = downloadStorage.getDownload(l.getDownloadId());
                // The count only runs once the download has started its last chunk. Before that,
                // the next maybeStartNextDownload pass handles completion.
                if (download != null && waitingForTasks) {
                    waitingForTasksCount--;
                    if (waitingForTasksCount == 0) {
                        waitingForTasks = false;
                        downloadStorage.setDownloadState(download.getId(), Download.STATE_DONE);
                        messageHandler.fireDownloadCompleted(download.getId());
                        currentDownloadId = null;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to get download from storage!", e);
            }

            startNextDownload();
        }

        @Override
        public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, RetryCounter retryCounter) {
            DownloadChunkLoadable l = (DownloadChunkLoadable) loadable;
            if (l.getChunk().track != null) {
                // Notify the track about the failed chunk
                l.getChunk().track.chunkDownloadFailed(l.getChunk());
            }

            try {
                Download download = downloadStorage.getDownload(l.getDownloadId());

                waitingForTasks = false;
                waitingForTasksCount = 0;

                if (DiskSpaceUtils.isCausedByNoDiskSpace(error)) {
                    Log.e(TAG, "Chunk download aborted due to low disk space!");
                    if (download != null) {
                        downloadStorage.save(download);
                    }
                    cancelLoad();
                } else {
                    Log.e(TAG, "Chunk download error: " + l + ": " + error.getMessage(), error);
                    downloadStorage.setDownloadState(l.getDownloadId(), Download.STATE_ERROR);
                    cancelLoad();
                    messageHandler.fireDownloadError(l.getDownloadId(), error);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while saving download state: " + e.getMessage(), e);
            }

            startNextDownload();

            // The loader is told not to retry, because recovery has already been decided above.
            return Loader.DONT_RETRY;
        }
    }
}
