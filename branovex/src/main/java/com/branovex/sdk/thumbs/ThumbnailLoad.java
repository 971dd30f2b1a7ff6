package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a single image load
 */
abstract class ThumbnailLoad implements Future<ThumbnailProvider.ThumbnailResult> {
    @Nullable
    private ImageDataCache imageDataCache;
    @NonNull
    private final FutureTask<byte []> task;
    @NonNull
    private final ThumbnailCallable loadCallable;
    @Nullable
    private ThumbnailEntry resolvedEntry;

    ThumbnailLoad() {
        loadCallable = new ThumbnailCallable();
        task = new FutureTask<>(loadCallable);
    }

    /**
     * Resolves the thumbnail entry for this request.
     * @param index The thumbnail index on which to search
     * @return The resolved thumbnail entry or null if no entry could be resolved
     */
    ThumbnailEntry resolveEntry(@NonNull ThumbnailIndex index) {
        resolvedEntry = resolveEntryInternal(index);
        return resolvedEntry;
    }

    protected abstract ThumbnailEntry resolveEntryInternal(@NonNull ThumbnailIndex index);

    /**
     * Returns the actual position (e.g. start of tile) for this requests. Must not be called
     * before {@link #resolveEntry(ThumbnailIndex)} has been called.
     * @return Returns the actual position of the resolved entry
     */
    private long getActualPositionUs() {
        if (resolvedEntry == null) {
            return -1;
        }
        return resolvedEntry.timestampUs;
    }

    /**
     * Returns the resolved thumbnail entry or null if the thumbnail entry has not been been resolved yet
     * @return The resolved thumbnail entry
     */
    @Nullable
    public ThumbnailEntry resolvedEntry() {
        return resolvedEntry;
    }

    /**
     * Called when loading the entry has finished
     * @param hasData If the entry has data loaded
     */
    abstract void onEntryLoadFinished(boolean hasData);

    /**
     * Called if an error has occurred loading the entry
     * @param error The error that occurred
     */
    abstract void onEntryLoadError(@Nullable Exception error);

    /**
     * Returns the position that was initially requested by the user
     * @return The requested position
     */
    protected abstract long getRequestedPosition() ;

    /**
     * Return the current state of the load request.
     * @return The request state
     */
    protected abstract int getRequestState();

    interface DataLoadedListener {
        void onData(byte[] data, ThumbnailEntry entry);
    }

    public byte[] load(@NonNull ThumbnailLoader thumbnailLoader, @NonNull ImageDataCache imageDataCache, DataLoadedListener callback) throws Exception {
        this.imageDataCache = imageDataCache;
        loadCallable.setDataLoadedListener(callback);
        loadCallable.setLoader(thumbnailLoader);
        task.run();
        return task.get();
    }


    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        return task.isDone();
    }

    @Override
    public ThumbnailProvider.ThumbnailResult get() throws ExecutionException, InterruptedException {
        // Need to wait for the task to complete
        task.get();
        return new ThumbnailProvider.ThumbnailResult(getRequestedPosition(), getActualPositionUs(), imageDataCache.get(resolvedEntry));
    }

    @Override
    public ThumbnailProvider.ThumbnailResult get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        // Need to wait for the task to complete
        task.get(timeout, unit);
        return new ThumbnailProvider.ThumbnailResult(getRequestedPosition(), getActualPositionUs(), imageDataCache.get(resolvedEntry));
    }

    private class ThumbnailCallable implements Callable<byte[]> {

        private ThumbnailLoader thumbnailLoader;
        private DataLoadedListener dataLoadedListener;

        @Override
        public byte[] call() throws Exception {
            // The cache loads what it does not hold yet and keeps it, so get() can decode it.
            byte[] imageData = imageDataCache.loadData(resolvedEntry, thumbnailLoader);
            dataLoadedListener.onData(imageData, resolvedEntry);
            return imageData;
        }

        public void setLoader(ThumbnailLoader thumbnailLoader) {
            this.thumbnailLoader = thumbnailLoader;
        }

        public void setDataLoadedListener(DataLoadedListener dataLoadedListener) {
            this.dataLoadedListener = dataLoadedListener;
        }
    }
}
