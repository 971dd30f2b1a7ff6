/*
 * Loads one ThumbnailEntry fixed at construction: resolving ignores the index and returns that
 * entry, and both completion callbacks do nothing.
 */
package com.branovex.sdk.thumbs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ThumbnailEntryLoad extends ThumbnailLoad {


    private final ThumbnailEntry entry;

    ThumbnailEntryLoad(ThumbnailEntry entry) {
        this.entry = entry;
    }

    @Override
    protected ThumbnailEntry resolveEntryInternal(@NonNull ThumbnailIndex thumbnailIndex) {
        return entry;
    }

    @Override
    protected long getRequestedPosition() {
        // No position was asked for by a user, so -1 is reported.
        return -1L;
    }

    @Override
    protected int getRequestState() {
        return 1;
    }

    @Override
    void onEntryLoadFinished(boolean hasData) {
        // noop
    }

    @Override
    void onEntryLoadError(@Nullable Exception e) {
        // noop
    }

    @Override
    public String toString() {
        return "ThumbnailEntryLoad{" +
                "entry=" + entry +
                '}';
    }
}
