/*
 * Declares how callers ask for thumbnail bitmaps at playback positions in microseconds, either
 * through a Callback or through a Future of ThumbnailResult. Every lookup takes a thumbnail index
 * and a position tolerance, and the default overloads pass a tolerance of zero. The interface also
 * covers cue points, cancelling requests, downloadable resources, loading strategy, queue position
 * and listeners for index refreshes.
 */
package com.branovex.sdk.thumbs;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.downloader.DownloadableResource;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

public interface ThumbnailProvider {

    interface Callback {

        void onThumbnailLoaded(long requestedPositionUs, long actualPositionUs, @Nullable Bitmap thumbnail);

        void onThumbnailLoadError(long requestedPositionUs, @Nullable Exception exception);
    }

    /**
     * Immutable holder that pairs the position asked for with the position actually served, since
     * the two can differ; the bitmap may be null.
     */
    final class ThumbnailResult {
        public final long requestedPositionUs;
        public final long actualPositionUs;
        @Nullable
        public final Bitmap thumbnail;

        ThumbnailResult(long requestedPositionUs, long actualPositionUs, @Nullable Bitmap thumbnail) {
            this.requestedPositionUs = requestedPositionUs;
            this.actualPositionUs = actualPositionUs;
            this.thumbnail = thumbnail;
        }
    }

    enum RequestQueuePosition {
        AddFront,
        AddBack
    }

    /**
     * Delegates to the four-argument callback form with a tolerance of zero, so only exact matches
     * within that form's rules apply.
     */
    default void getThumbnail(long positionUs, Callback callback, int thumbnailIndex) {
        getThumbnail(positionUs, callback, thumbnailIndex, 0);
    }

    /**
     * Delegates to the three-argument Future form with a tolerance of zero.
     */
    default Future<ThumbnailResult> getThumbnail(long positionUs, int thumbnailIndex) {
        return getThumbnail(positionUs, thumbnailIndex, 0);
    }

    Future<ThumbnailResult> getThumbnail(long positionUs, int thumbnailIndex, long positionToleranceUs);

    void getThumbnail(long positionUs, Callback callback, int thumbnailIndex, long positionToleranceUs);

    @Nullable
    List<Long> getCuePointsList();

    @Nullable
    Long getThumbnailPosition(long positionUs, int thumbnailIndex);

    boolean cancelRequests(long fromPositionUs, long toPositionUs);

    @Nullable
    DownloadableResource[] getDownloadableResources(String quality, File contentDirectory, Bundle metadata);

    void destroy();

    void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy);

    void setRequestQueuePosition(@NonNull ThumbnailProvider.RequestQueuePosition queuePosition);

    void cancelPendingRequests();

    void addIndexRefreshListener(IndexRefreshListener listener);

    void removeIndexRefreshListener(IndexRefreshListener listener);

    /**
     * The provider is passed in, so one listener can be registered with several providers and
     * still tell which one refreshed.
     */
    interface IndexRefreshListener {
        void onIndexRefreshed(@NonNull ThumbnailProvider provider);
    }
}
