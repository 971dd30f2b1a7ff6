/*
 * Holds one thumbnail's timestamp, image URI and grid fields, ordered by timestamp alone so sorted
 * lists can be binary-searched by time.
 */
package com.branovex.sdk.thumbs;

import android.graphics.Point;
import android.net.Uri;

class ThumbnailEntry implements Comparable<ThumbnailEntry> {

    /**
     * Accessed only through synchronized methods, so a flag set on a loader thread is seen by
     * readers.
     */
    private boolean dataLoaded;

    long timestampUs;
    Uri imageUri;

    Point gridSize;
    int x = -1, y = -1, w = -1, h = -1;

    synchronized boolean isDataLoaded() {
        return dataLoaded;
    }

    synchronized void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Override
    public int compareTo(ThumbnailEntry o) {
        return Long.compare(this.timestampUs, o.timestampUs);
    }
}
