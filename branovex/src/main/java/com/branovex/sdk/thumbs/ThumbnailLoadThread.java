/*
 * A worker thread that takes thumbnail loads from a shared queue and fetches their image data.
 * Each pass waits until the shared indexReady flag is true and the queue is non-empty, pops one
 * load, resolves its entry from the index and loads it through the image data cache. Success is
 * reported to the load, and failures are reported both to the load and to the player's listeners.
 * indexReady and loadQueue are also used as wait monitors, so code that sets the flag or adds to
 * the queue must notify on that same object. dispose stops the loop.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.HttpDataSource;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

class ThumbnailLoadThread extends Thread {

    private static final String TAG = "ImageLoadThread";

    private final ThumbnailLoader thumbnailLoader;
    private final ThumbnailLoadQueue loadQueue;
    private final ThumbnailIndex thumbnailIndex;
    private final ImageDataCache imageDataCache;
    private final AtomicBoolean indexReady;
    /**
     * Set only by dispose. It is checked before every wait and on each loop pass, so the thread
     * also exits when it is not blocked in wait at the moment it is interrupted.
     */
    private final AtomicBoolean stopRequested =  new AtomicBoolean(false);
    /**
     * Held weakly so this thread does not keep the player alive. A null controller or a cleared
     * reference just means errors are not forwarded to listeners.
     */
    private final WeakReference<PlayerController> playerControllerWeakReference;


    ThumbnailLoadThread(ThumbnailLoadQueue loadQueue, ImageDataCache imageDataCache, ThumbnailLoader.Factory thumbnailLoaderFactory, ThumbnailIndex thumbnailIndex, AtomicBoolean indexReady, @Nullable PlayerController playerController) {
        this.loadQueue = loadQueue;
        this.imageDataCache = imageDataCache;
        // Each thread gets its own loader from the factory, and dispose releases it.
        this.thumbnailLoader = thumbnailLoaderFactory.create();
        this.thumbnailIndex = thumbnailIndex;
        this.indexReady = indexReady;

        playerControllerWeakReference = new WeakReference<>(playerController);
    }

    @Override
    public void run() {

        // Wait for the index to be ready and the load queue to be != empty
        // Pop the item at the top of the queue, get its entry (from the index)
        // Load its data through the image data cache

        while (!isInterrupted() && !stopRequested.get()) {
            ThumbnailLoad thumbnailLoad = null;

            // A loop rather than a single wait, because wait can return while the flag is still
            // false, for example on a spurious wake-up.
            while (!indexReady.get()) {
                synchronized (indexReady) {
                    if (isInterrupted() || stopRequested.get()) {
                        return;
                    } else if (!indexReady.get()) {
                        try {
                            indexReady.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Thread interrupted while waiting for index ready");
                            return;
                        }
                    }
                }
            }

            // The queue lock is held across the emptiness check, the wait and the pop, so another
            // consumer cannot take the item between the check and the pop.
            synchronized (loadQueue) {
                while (loadQueue.isEmpty()) {
                    if (isInterrupted() || stopRequested.get()) {
                        return;
                    }
                    try {
                        loadQueue.wait();
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Thread interrupted while waiting for load queue");
                        return;
                    }
                }

                thumbnailLoad = loadQueue.pop();
            }

            // Loads that finished or were cancelled while they sat in the queue are skipped
            // without being resolved.
            if (thumbnailLoad != null && !thumbnailLoad.isDone() && !thumbnailLoad.isCancelled()) {
                final ThumbnailEntry entry;
                // The index lock is held during resolution so it does not run alongside other code
                // that locks the index.
                synchronized(thumbnailIndex) {
                    entry = thumbnailLoad.resolveEntry(thumbnailIndex);
                }
                if (entry == null) {
                    Log.w(TAG, "Couldn't resolve thumbnail entry for "+thumbnailLoad);
                    // If no entry matches, the load is cancelled with true, so a load that cannot
                    // be resolved is never fetched.
                    thumbnailLoad.cancel(true);
                } else {
                    // Only the catch block sets this, so the finally block reports completion only
                    // when loading threw nothing.
                    boolean error = false;
                    try {
                        imageDataCache.load(thumbnailLoad, thumbnailLoader);
                    } catch (Exception e) {
                        error = true;
                        Log.w(TAG, "Couldn't load thumbnail: "+e.getMessage());
                        BranovexPlayerException cpe;
                        String message = "Error while downloading thumbnail data.";
                        // HTTP failures are converted with createError so their details carry
                        // over, and any other exception is wrapped directly with its cause.
                        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                            cpe = BranovexPlayerException.createError(1, message, (HttpDataSource.InvalidResponseCodeException) e);
                        } else if (e instanceof HttpDataSource.HttpDataSourceException) {
                            cpe = BranovexPlayerException.createError(1, message, (HttpDataSource.HttpDataSourceException) e);
                        } else {
                            cpe = new BranovexPlayerException(1, 24, message, e);
                        }
                        PlayerController playerController = playerControllerWeakReference.get();
                        if (playerController != null) {
                            // fire error
                            playerController.getPlayerListeners().fireError(cpe);
                        }

                        thumbnailLoad.onEntryLoadError(e);
                    } finally {
                        // A load that returns without throwing can still leave the entry empty,
                        // and in that case isDataLoaded reports it as not loaded.
                        if (!error) {
                            // mark the entry as loaded only if it has data
                            thumbnailLoad.onEntryLoadFinished(entry.isDataLoaded());
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag covers a thread that is between waits, and the interrupt breaks a thread out of a
     * blocking wait, where run then returns.
     */
    public void dispose() {
        stopRequested.set(true);
        interrupt();
        thumbnailLoader.dispose();
    }


}
