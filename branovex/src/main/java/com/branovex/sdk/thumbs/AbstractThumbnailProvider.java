/*
 * Serves thumbnails by queueing requests for a pool of load threads and by rebuilding the queue of
 * entries to preload each time the index is refreshed. Each load thread is built with the shared
 * load queue, image cache, index and indexReady flag. A refresh runs on the single
 * Thumbnail-Loader executor: it reloads the index under the index lock, evicts cached images of
 * dropped entries, walks the loading strategy's waves and replaces the queued entries. Finished
 * requests come back through onThumbnailRequestFinished, which reads the bitmap on the
 * Thumbnail-Provider executor and posts the callback to the main thread. destroy stops the threads
 * and both executors and sets loaderInterrupted so a running refresh returns early.
 */
package com.branovex.sdk.thumbs;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.common.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The default thumbnail provider implementation that follows a {@link LoadingStrategy}.
 */
abstract class AbstractThumbnailProvider extends BaseThumbnailProvider implements ThumbnailRequest.Listener {
    private static final String TAG = "ThumbnailProvider";
    //A list of all thread to properly clean up
    private final List<ThumbnailLoadThread> thumbnailLoadThreads = new ArrayList<>();
    //Manages loading on a single background thread.
    private final ExecutorService backgroundLoader;
    //Provides bitmap to callbacks on a single background thread.
    private final ExecutorService backgroundProvider;
    /**
     * Decides when a refresh may run and carries the first-load delay state; every refresh goes
     * through it.
     */
    private final LoadingScheduler loadingScheduler;
    //The cache for the image data
    @NonNull
    protected final ImageDataCache imageDataCache;
    //Index of the thumbnail tile images
    @NonNull
    protected final ThumbnailIndex index;
    /**
     * Starts false and is set true by markIndexReady after the first successful index load;
     * nothing in this class resets it. The load threads get the same object and are woken through
     * its monitor.
     */
    private final AtomicBoolean indexReady;
    //Queue of all pending requests
    @NonNull
    private final ThumbnailLoadQueue loadQueue;
    //The strategy that decides what thumbnails to load
    @Nullable
    private LoadingStrategy loadingStrategy;
    //Unique per strategy if stateful
    @NonNull
    private LoadStrategyState loadStrategyState;
    /**
     * Set by the first getThumbnail or refreshThumbnails call; only the first getThumbnail submits
     * a refresh of its own. It is read and written without a lock.
     */
    private boolean initialized;

    /**
     * When non-null, it is listed as the first downloadable resource ahead of the image files.
     */
    @Nullable
    protected final Uri sourceUri;
    /**
     * Null when there is no player controller; otherwise it is added in the constructor and
     * removed in destroy.
     */
    @Nullable
    private final AbstractPlayerListener playerListener;
    @Nullable
    private ThumbnailInfoSource thumbnailInfoSource;
    //Add new requests where?
    @NonNull
    private RequestQueuePosition requestQueuePosition = RequestQueuePosition.AddBack;
    /**
     * When true, a seek range change or a switch to Playing schedules a refresh at the current
     * player position.
     */
    private boolean implicitIndexRefresh;

    /**
     * Set only by destroy; the refresh loop checks it after the first-load wait and on every
     * entry, so a refresh in progress stops instead of replacing the queue.
     */
    protected final AtomicBoolean loaderInterrupted;
    @NonNull
    private final ThumbnailDebugLogger debugLogger;

    /**
     * Every load thread is started here, so requests can be queued as soon as the constructor
     * returns. The index still has to be loaded by a refresh first.
     */
    AbstractThumbnailProvider(@NonNull final ThumbnailLoader.Factory loaderFactory,
                              @Nullable final PlayerController playerController,
                              @Nullable final LoadingStrategy loadingStrategy,
                              @Nullable final Uri sourceUri) {
        super(playerController, loaderFactory);
        this.sourceUri = sourceUri;
        // Loading and callback delivery run on separate single-thread executors, so a slow index
        // reload does not hold back bitmaps for requests that have already finished.
        this.backgroundLoader = Util.newSingleThreadExecutor("Thumbnail-Loader");
        this.backgroundProvider = Util.newSingleThreadExecutor("Thumbnail-Provider");
        this.imageDataCache = new ImageDataCache();
        this.index = new ThumbnailIndex();
        this.loadingStrategy = loadingStrategy;
        this.loadStrategyState = new LoadStrategyState();
        this.loaderInterrupted = new AtomicBoolean(false);
        this.loadingScheduler = new LoadingScheduler();
        this.indexReady = new AtomicBoolean(false);

        // Implicit refresh is on by default; enableImplicitIndexRefresh(false) stops player events
        // from scheduling refreshes.
        this.implicitIndexRefresh = true;
        this.loadQueue = new ThumbnailLoadQueue();
        debugLogger = new ThumbnailDebugLogger(ThumbsPlugin.DEBUG);
        if (playerController != null) {
            playerListener = new AbstractPlayerListener() {
                @Override
                public void onSeekRangeChanged(final long startTimeMs, final long endTimeMs) {
                    if (implicitIndexRefresh) {
                        // submitThumbnailRefresh drops this call if a refresh is still pending or
                        // running, so bursts of seek range events produce at most one queued
                        // refresh.
                        loadingScheduler.submitThumbnailRefresh(getPlayerPosition());
                    }
                }

                @Override
                public void onStateChanged(@NonNull final PlayerController.State state) {
                    if (implicitIndexRefresh) {
                        if (state == PlayerController.State.Playing) {
                            //Refresh the index if the state changes to playing
                            loadingScheduler.submitThumbnailRefresh(getPlayerPosition());
                        }
                    }
                }
            };
            playerController.addPlayerListener(playerListener);
            // With a controller, tracks, duration and position come from it. Without one they stay
            // empty or C.TIME_UNSET until setThumbnailInfoSource is called.
            setThumbnailInfoSource(new ControllerInfoSource(playerController));
        } else {
            playerListener = null;
        }
        //Create the threads
        synchronized (thumbnailLoadThreads) {
            // ThumbsPlugin decides the pool size; every thread is tracked so destroy can dispose
            // of it.
            for (int i = 0; i < ThumbsPlugin.getThumbnailLoadThreads(); i++) {
                final ThumbnailLoadThread thumbnailLoadThread = new ThumbnailLoadThread(loadQueue, imageDataCache, loaderFactory, index, indexReady, playerController);
                thumbnailLoadThreads.add(thumbnailLoadThread);
                thumbnailLoadThread.start();
            }
        }
    }

    /**
     * A null source makes getThumbnailTracks empty and the duration and position C.TIME_UNSET.
     */
    void setThumbnailInfoSource(@Nullable final ThumbnailInfoSource thumbnailInfoSource) {
        this.thumbnailInfoSource = thumbnailInfoSource;
    }

    /**
     * Forces a re-load of the index
     */
    void reloadIndex() throws Exception {
        // Holding the index lock keeps a refresh or getDownloadableResources from reading a
        // half-loaded index. If loadIndex throws, markIndexReady is skipped and the exception goes
        // to the caller.
        synchronized (this.index) {
            loadIndex();
            markIndexReady();
        }
    }

    /**
     * Takes effect at the next player event; a refresh already scheduled still runs.
     */
    void enableImplicitIndexRefresh(final boolean refreshOnEnd) {
        this.implicitIndexRefresh = refreshOnEnd;
    }

    @Override
    public void onThumbnailRequestFinished(final ThumbnailRequest request, final boolean success) {
        // Submitting under the same lock that destroy holds for shutdownNow means no task is
        // handed to an executor after it has been shut down.
        synchronized (backgroundProvider) {
            if (!backgroundProvider.isShutdown()) {
                backgroundProvider.submit(new Runnable() {
                    @Override
                    public void run() {
                        //State 4 marks a failed request
                        if (request.requestState != 4) {
                            if (success) {
                                // resolvedEntry may be null; the callback then gets a null bitmap
                                // and -1 as the actual position.
                                final ThumbnailEntry entry = request.resolvedEntry();
                                Bitmap data = null;
                                try {
                                    if (entry != null) {
                                        data = imageDataCache.get(entry);
                                    }
                                } catch (final Exception e) {
                                    Log.e(TAG, "Error while loading thumbnail data: " + e.getMessage(), e);
                                } finally {
                                    // Because this is in finally, the callback still fires with a
                                    // null bitmap when the cache read throws.
                                    maybeTriggerCallback(data, request.positionUs, entry != null ? entry.timestampUs : -1, request.callback);
                                }
                            } else {
                                // Requests that are unsuccessful but not failed report a null
                                // bitmap and an actual position of -1.
                                maybeTriggerCallback(null, request.positionUs, -1, request.callback);
                            }
                        } else {
                            //Fail
                            maybeTriggerErrorCallback(request.positionUs, request.callback, request.exception);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void cancelPendingRequests() {
        // Only queued requests are affected; a bitmap already handed to the provider executor is
        // still delivered.
        synchronized (this.loadQueue) {
            this.loadQueue.clearRequests(true);
        }
    }

    @Override
    public void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy) {
        // A new strategy starts with fresh state. A refresh that has already read the old state
        // finishes with it.
        this.loadingStrategy = loadingStrategy;
        this.loadStrategyState = new LoadStrategyState();
    }

    @Override
    public void setRequestQueuePosition(@NonNull RequestQueuePosition queuePosition) {
        this.requestQueuePosition = queuePosition;

    }

    @Override
    public void destroy() {
        // The player listener is removed first so no new refresh is scheduled while the queue,
        // threads and executors are torn down.
        super.destroy();
        if (playerController != null && playerListener != null) {
            playerController.removePlayerListener(playerListener);
        }
        synchronized (loadQueue) {
            loadQueue.clearAll();
        }
        synchronized (thumbnailLoadThreads) {
            for (final ThumbnailLoadThread thumbnailLoadThread : thumbnailLoadThreads) {
                thumbnailLoadThread.dispose();
            }
            thumbnailLoadThreads.clear();
        }
        synchronized (backgroundLoader) {
            // shutdownNow interrupts a running refresh; the interrupt ends a first-load wait
            // through InterruptedException or is caught by the per-entry Thread.interrupted
            // checks.
            backgroundLoader.shutdownNow();
        }

        synchronized (backgroundProvider) {
            backgroundProvider.shutdownNow();
        }
        // Catches a refresh that has got past its interrupt checks or whose interrupt flag was
        // already cleared.
        loaderInterrupted.set(true);
        loadStrategyState.clear();
    }

    //Load the thumbnail index
    protected abstract void loadIndex() throws Exception;

    /**
     * Returns an empty set when there is no info source.
     */
    protected Collection<ThumbnailDataTrack> getThumbnailTracks() {
        final Collection<ThumbnailDataTrack> thumbnailDataTracks;
        if (thumbnailInfoSource != null) {
            thumbnailDataTracks = thumbnailInfoSource.getThumbnailTracks();
        } else {
            thumbnailDataTracks = Collections.emptySet();
        }
        return thumbnailDataTracks;
    }

    protected long getContentDuration() {
        return thumbnailInfoSource != null ? thumbnailInfoSource.getContentDurationUs() : C.TIME_UNSET;
    }

    protected long getPlayerPosition() {
        return thumbnailInfoSource != null ? thumbnailInfoSource.getPlayerPositionUs() : C.TIME_UNSET;
    }

    @Nullable
    @Override
    public DownloadableResource[] getDownloadableResources(final String remoteManifestUrl, final File basePath, final Bundle extra) {
        try {
            final ThumbnailDataTrack dataTrack = extra.getParcelable("com.branovex.thumbnail.data");
            final Set<Uri> uriSet = new TreeSet<>();
            synchronized (this.index) {
                loadIndex();
                //This is meant to be ordered and start with the first entry
                for (int i = 0; i < this.index.size(); i++) {
                    final ThumbnailEntry indexEntry = this.index.getByIndex(i);
                    if (indexEntry != null) {
                        //Add it to the set
                        uriSet.add(indexEntry.imageUri);
                    }
                }
                markIndexReady();
            }

            // Without a data track, targets are built as non-relative URLs.
            final boolean relativeUrl = dataTrack != null ? dataTrack.isRelativeUrl() : false;
            // One slot is added for the index file when sourceUri is set.
            final DownloadableResource[] resources = new DownloadableResource[uriSet.size() + (sourceUri != null ? 1 : 0)];
            if (sourceUri != null) {
                //The index
                resources[0] = new DownloadableResource();
                resources[0].uri = sourceUri;
                resources[0].length = -1;
                resources[0].type = 4;
                resources[0].target = DownloadableResource.createTarget(sourceUri, basePath, remoteManifestUrl, relativeUrl).toString();
            }
            //the actual thumbnails
            int index = sourceUri != null ? 1 : 0;
            for (final Uri uri : uriSet) {
                final DownloadableResource downloadable = new DownloadableResource();
                downloadable.length = -1;
                downloadable.type = 4;
                downloadable.uri = uri;
                downloadable.target = DownloadableResource.createTarget(uri, basePath, remoteManifestUrl, relativeUrl).toString();
                resources[index++] = downloadable;
            }
            return resources;
        } catch (final Exception e) {
            Log.e(TAG, "Error while loading index to generate downloadable resources");
        }
        return null;
    }

    @Override
    public void getThumbnail(final long positionUs, final Callback callback, final int offsetFlags, final long nearestPositionToleranceUs) {
        // The result comes through the callback on the main thread.
        getThumbnailInternal(positionUs, callback, offsetFlags, nearestPositionToleranceUs);
    }

    @Override
    public boolean cancelRequests(final long fromUs, final long toUs) {
        synchronized (loadQueue) {
            return this.loadQueue.removeRequests(fromUs, toUs);
        }
    }

    @Override
    public Future<ThumbnailResult> getThumbnail(final long positionUs, final int offsetFlags, final long nearestPositionToleranceUs) {
        // The returned request is the Future; no callback is attached.
        return getThumbnailInternal(positionUs, null, offsetFlags, nearestPositionToleranceUs);
    }

    @Override
    protected void maybeLoadCuePoints() {
        //Nothing to do
    }

    /**
     * onGetThumbnail runs first so that a refresh waiting out its start delay is released before
     * the request is queued. The request is created and queued under the queue lock, and notifyAll
     * wakes load threads waiting on that monitor. A queue position other than AddBack or AddFront
     * is only logged, and the request is still returned.
     */
    private Future<ThumbnailResult> getThumbnailInternal(final long positionUs, @Nullable final Callback callback, final int offsetFlags, final long nearestPositionToleranceUs) {
        //Be notified of new requests
        loadingScheduler.onGetThumbnail();

        final ThumbnailRequest thumbnailRequest;
        synchronized (this.loadQueue) {
            thumbnailRequest = new ThumbnailRequest(positionUs, callback, offsetFlags, this, nearestPositionToleranceUs);
            if (requestQueuePosition == RequestQueuePosition.AddBack) {
                this.loadQueue.addRequestEnd(thumbnailRequest);
            } else if (requestQueuePosition == RequestQueuePosition.AddFront) {
                this.loadQueue.addRequestFront(thumbnailRequest);
            } else {
                Log.e(TAG, "Error queueing Request. Unknown queue position: " + requestQueuePosition);
            }
            this.loadQueue.notifyAll();
        }
        // Only the first call submits a refresh at the requested position; later refreshes come
        // from player events or explicit calls.
        if (!initialized) {
            initialized = true;
            submitRefresh(positionUs);
        }
        return thumbnailRequest;

    }

    /**
     * Always submits a refresh, and marks the provider initialized so the next getThumbnail does
     * not submit a second one.
     */
    public void refreshThumbnails(long rootTimeUs) {
        if (!initialized) {
            initialized = true;
        }
        submitRefresh(rootTimeUs);
    }

    /**
     * Schedules a task that calls submitThumbnailRefresh on the loader thread. Because the
     * executor runs one task at a time, the refresh it submits runs only after this task returns.
     */
    private void submitRefresh(final long positionUs) {
        synchronized (backgroundLoader) {
            if (!backgroundLoader.isShutdown()) {
                backgroundLoader.submit(() -> loadingScheduler.submitThumbnailRefresh(positionUs));
            }
        }
    }

    @NonNull
    ThumbnailIndex getIndex() {
        return index;
    }

    /**
     * Thread.interrupted clears the interrupt flag. An interrupt from destroy's shutdownNow
     * therefore stops the callback from being posted.
     */
    private void maybeTriggerCallback(final Bitmap data, final long requestedPositionUs, final long actualPositionUs, @Nullable final Callback callback) {
        if (Thread.interrupted()) {
            return;
        }
        if (callback != null) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onThumbnailLoaded(requestedPositionUs, actualPositionUs, data);
                }
            });
        }
    }

    /**
     * Same interrupt check as maybeTriggerCallback, for the error path.
     */
    private void maybeTriggerErrorCallback(final long positionUs, @Nullable final Callback callback, @Nullable final Exception exception) {
        if (Thread.interrupted()) {
            return;
        }
        if (callback != null) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onThumbnailLoadError(positionUs, exception);
                }
            });
        }
    }

    /**
     * Supplies the thumbnail tracks, content duration and player position that the provider reads.
     */
    public interface ThumbnailInfoSource {
        Collection<ThumbnailDataTrack> getThumbnailTracks();

        long getContentDurationUs();

        long getPlayerPositionUs();
    }

    private static final class ControllerInfoSource implements ThumbnailInfoSource {
        @NonNull
        private final PlayerController playerController;

        ControllerInfoSource(@NonNull PlayerController playerController) {
            this.playerController = playerController;
        }

        @Override
        public Collection<ThumbnailDataTrack> getThumbnailTracks() {
            // The tracks are copied into an unmodifiable list, so callers get a snapshot that
            // later controller changes do not alter.
            return Collections.unmodifiableList(new ArrayList<>(playerController.getThumbnailTracks()));
        }

        @Override
        public long getContentDurationUs() {
            return playerController.getDuration();
        }

        @Override
        public long getPlayerPositionUs() {
            return playerController.getPosition();
        }
    }

    private final class LoadingScheduler {
        /**
         * The refresh that was submitted last; a new one is submitted only when this is null or
         * done.
         */
        private Future<?> loadFuture;
        private volatile boolean firstIndexLoad = true;
        private volatile boolean explicitThumbnailRequested = false;
        /**
         * Starts with no permits, so tryAcquire waits out the start delay unless onGetThumbnail
         * releases a permit first.
         */
        private final Semaphore firstLoadSemaphore = new Semaphore(0);

        /**
         * A call is dropped rather than queued while an earlier refresh is pending or running, so
         * its position is lost. Two seeks close together therefore cause one refresh at the first
         * position.
         */
        private void submitThumbnailRefresh(final long positionUs) {
            if (loadFuture == null || loadFuture.isDone()) {
                synchronized (backgroundLoader) {
                    if (!backgroundLoader.isShutdown()) {
                        loadFuture = backgroundLoader.submit(new Runnable() {
                            @Override
                            public void run() {
                                refreshThumbnails(positionUs);
                            }
                        });
                    }
                }
            }
        }

        /**
         * The whole refresh, including any first-load wait, runs under the index lock. Other users
         * of the index are blocked until it finishes.
         */
        private void refreshThumbnails(long rootTimeUs) {
            final LoadingStrategy strategy;
            final LoadStrategyState state;
            try {
                synchronized (AbstractThumbnailProvider.this.index) {
                    // Built from whatever strategy is set at this moment; the state object is read
                    // under the same lock.
                    strategy = new LoadingStrategy.Builder(AbstractThumbnailProvider.this.loadingStrategy).get();
                    state = loadStrategyState;
                    if (firstIndexLoad) {
                        // On the first load, a positive delay waits up to that many milliseconds,
                        // cut short by onGetThumbnail. For example, with 2000 ms and a
                        // getThumbnail at 500 ms, the wait ends at 500 ms. A negative delay skips
                        // the load until a thumbnail has been requested explicitly, and zero loads
                        // at once.
                        final long loadStartDelayMs = strategy.getLoadStartDelayMs();
                        if (loadStartDelayMs > 0) {
                            Log.d(TAG, "Waiting " + loadStartDelayMs + "ms for Thumbnail load");
                            final boolean success = firstLoadSemaphore.tryAcquire(loadStartDelayMs, TimeUnit.MILLISECONDS);
                            if (success) {
                                Log.d(TAG, "Wait interrupted");
                            } else {
                                Log.d(TAG, "Wait completed");
                            }
                        } else if (loadStartDelayMs != 0) {
                            if (!explicitThumbnailRequested) {
                                return;
                            }
                        }
                        // Cleared only after the delay handling, so an early return for a negative
                        // delay leaves the next refresh in first-load mode.
                        firstIndexLoad = false;
                        if (loaderInterrupted.get()) {
                            return;
                        }
                    }
                    Log.d(TAG, "Refreshing thumbnails");
                    // The previous entries are copied before the reload so that cached images of
                    // entries no longer in the index can be evicted.
                    final ThumbnailIndex lastEntries = AbstractThumbnailProvider.this.index.copy();
                    AbstractThumbnailProvider.this.reloadIndex();
                    AbstractThumbnailProvider.this.notifyIndexRefreshed();
                    int numNewEntries = AbstractThumbnailProvider.this.index.size();
                    final ThumbnailEntry firstEntry = numNewEntries > 0 ? AbstractThumbnailProvider.this.index.getByIndex(0) : null;
                    //clean up the old entries in the cache
                    for (int i = 0; i < lastEntries.size(); i++) {
                        final ThumbnailEntry lastEntry = lastEntries.getByIndex(i);
                        if (firstEntry != null) {
                            if (lastEntry.imageUri.equals(firstEntry.imageUri)) {
                                break;
                            }
                        }
                        imageDataCache.delete(lastEntry);
                    }
                    // A negative root time, such as an unset position, falls back to the player
                    // position, or to 0 when that is negative too.
                    if (rootTimeUs < 0) {
                        final long playerPosition = getPlayerPosition();
                        if (playerPosition >= 0) {
                            rootTimeUs = playerPosition;
                        } else {
                            rootTimeUs = 0;
                        }
                    }

                    final List<ThumbnailEntryLoad> thumbnailEntries = new LinkedList<>();
                    debugLogger.onStrategyIterationStart(strategy);
                    // Each wave's entries are gathered, and the one nearest the root time is found
                    // with a strict less-than, so ties keep the earlier entry. With root 10 s and
                    // entries at 5 s and 15 s, the entry at 5 s becomes nearestIndex 0.
                    // EntriesIterator gets that position to order the wave.
                    for (LoadingStrategy.Wave wave : strategy) {
                        debugLogger.onWaveIterationStart(wave);
                        final List<ThumbnailEntry> waveThumbnails = new ArrayList<>();
                        int nearestIndex = -1;
                        long nearestDistance = Long.MAX_VALUE;
                        for (final Iterator<ThumbnailEntry> iterator = wave.iterator(index, state); iterator.hasNext(); ) {
                            // Returning here leaves the load queue untouched; Thread.interrupted
                            // also clears the interrupt flag.
                            if (Thread.interrupted() || loaderInterrupted.get()) {
                                return;
                            }
                            final ThumbnailEntry entry = iterator.next();
                            final long dist = Math.abs(entry.timestampUs - rootTimeUs);
                            if (dist < nearestDistance) {
                                nearestDistance = dist;
                                nearestIndex = waveThumbnails.size();
                            }
                            waveThumbnails.add(entry);
                        }
                        if (!waveThumbnails.isEmpty()) {
                            Log.d(TAG, "Iterating thumbnails with root time = " + rootTimeUs);
                            for (final Iterator<ThumbnailEntry> iterator = new LoadingStrategy.EntriesIterator(waveThumbnails, nearestIndex); iterator.hasNext(); ) {
                                if (Thread.interrupted() || loaderInterrupted.get()) {
                                    return;
                                }
                                // This local hides the index field; it is a single entry.
                                final ThumbnailEntry index = iterator.next();
                                thumbnailEntries.add(new ThumbnailEntryLoad(index));
                                debugLogger.onThumbnailTime(index.timestampUs);
                            }
                        }
                        debugLogger.onWaveIterationEnd(wave);
                    }
                    debugLogger.onStrategyIterationComplete();

                    //Limit the state to the last iterator's list
                    loadStrategyState.setLastIndex(index.copy());
                    // All waves are collected before the queue's entries are replaced in one step
                    // under its lock, so load threads never see a partly built list.
                    synchronized (loadQueue) {
                        loadQueue.replaceEntriesQueue(thumbnailEntries);
                        loadQueue.notifyAll();
                    }
                }
            } catch (final InterruptedException e) {
                //nothing
            } catch (final Exception e) {
                e.printStackTrace();
                BranovexPlayerException error;
                final String message = "Error while downloading thumbnail data.";
                if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                    error = BranovexPlayerException.createError(1, message, (HttpDataSource.InvalidResponseCodeException) e);
                } else if (e instanceof HttpDataSource.HttpDataSourceException) {
                    error = BranovexPlayerException.createError(1, message, (HttpDataSource.HttpDataSourceException) e);
                } else {
                    error = new BranovexPlayerException(1, 24, message, e);
                }
                Log.e(TAG, error.getMessage(), error);
                if (playerController != null) {
                    playerController.getPlayerListeners().fireError(error);
                }
            }
        }

        /**
         * Only the first call acts. If the first load has not happened, it releases a refresh that
         * is waiting out its delay and submits a refresh of its own. With a negative delay, this
         * submitted refresh is the one that loads, since explicitThumbnailRequested is now true.
         */
        public void onGetThumbnail() {
            if (!explicitThumbnailRequested) {
                explicitThumbnailRequested = true;
                if (firstIndexLoad) {
                    //Cut the start delay short
                    firstLoadSemaphore.release();
                    //Force the loading
                    submitRefresh(getPlayerPosition());
                }
            }
        }
    }

    /**
     * The flag is checked without a lock first, so later calls do nothing. It is set and notifyAll
     * is called under the flag's own monitor, the one load threads wait on. Once true, it is never
     * reset here.
     */
    protected void markIndexReady() {
        if (!indexReady.get()) {
            synchronized (AbstractThumbnailProvider.this.indexReady) {
                indexReady.set(true);
                indexReady.notifyAll();
            }
        }
    }
}
