package com.branovex.sdk.downloader;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.branovex.media3.exoplayer.upstream.Loader;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.util.List;

/**
 * Interface for different implementations of loaders
 */
interface DownloadLoader {

    void startLoading(Looper looper, Loader.Loadable loadable, Loader.Callback callback, @NonNull RetryCounter errorCounter);

    boolean isLoading();

    void cancelLoading();

    void release();

    /**
     * Indicates that the loader can download more resources if needed
     */
    boolean hasCapacity();

    /**
     * Returns amount of parallel executing downloads
     */
    int count();

    /**
     * Returns list of all loadables
     * @return loadables list
     */
    @NonNull
    List<Loader.Loadable> getLoadableList();
}
