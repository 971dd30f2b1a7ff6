/*
 * Orders pending thumbnail loads in two queues: explicit ThumbnailRequest loads and a batch of
 * ThumbnailEntryLoad entries. pop serves requests before any entry load, so entry loads run only
 * while no request waits.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

class ThumbnailLoadQueue {

    private final LinkedList<ThumbnailRequest> requestQueue = new LinkedList<>();
    private final Queue<ThumbnailEntryLoad> entryQueue = new LinkedList<>();

    /**
     * Replaces the whole batch, so entry loads not yet popped are dropped.
     */
    public void replaceEntriesQueue(Collection<ThumbnailEntryLoad> entriesToLoad) {
        entryQueue.clear();
        entryQueue.addAll(entriesToLoad);
    }

    public void addRequestEnd(ThumbnailRequest request) {
        requestQueue.add(request);
    }

    /**
     * The request placed here becomes the next one popped.
     */
    public void addRequestFront(ThumbnailRequest request) {
        requestQueue.add(0, request);
    }

    /**
     * With complete set, each dropped request is told it finished without data; otherwise they are
     * dropped with no callback.
     */
    public void clearRequests(boolean complete) {
        if (complete) {
            while (!requestQueue.isEmpty()) {
                ThumbnailRequest request = requestQueue.remove();
                request.onEntryLoadFinished(false);
            }
        } else {
            requestQueue.clear();
        }
    }

    /**
     * The range is half-open: with 1000 to 2000, positions 1000 and 1999 are removed but 2000
     * stays. Returns true if any request was removed.
     */
    public boolean removeRequests(long startUs, long endUs) {
        boolean hasCompleted = false;
        Iterator<ThumbnailRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            ThumbnailRequest thumbnailRequest = iterator.next();
            if (thumbnailRequest.positionUs >= startUs && thumbnailRequest.positionUs < endUs) {
                hasCompleted = true;
                // Removed through the iterator before the callback runs.
                iterator.remove();
                thumbnailRequest.onEntryLoadFinished(false);
            }
        }
        return hasCompleted;
    }

    /**
     * Drops both queues without notifying any request.
     */
    public void clearAll() {
        requestQueue.clear();
        entryQueue.clear();
    }

    public boolean isEmpty() {
        return entryQueue.isEmpty() && requestQueue.isEmpty();
    }

    @Nullable
    public ThumbnailLoad pop() {
        // Always pop from the requestQueue first
        if (!requestQueue.isEmpty()) {
            // Requests win even when entry loads were queued earlier.
            return requestQueue.poll();
        } else if (!entryQueue.isEmpty()) {
            return entryQueue.poll();
        } else {
            return null;
        }
    }

}
