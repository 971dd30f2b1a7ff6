/*
 * Keeps downloader configuration in static fields that the rest of the package reads. Every
 * constructor overwrites some of these statics, so the most recently constructed instance decides
 * them. register logs the settings, marks the plugin as registered and stores this instance in
 * DiskSpaceUtils.REGISTERED_PLUGIN, which lets free-space checks reach getStorageLowThreshold. The
 * two storage-low thresholds are per-instance fields, unlike the statics, and
 * setStorageLowThreshold checks their ranges.
 */
package com.branovex.sdk.downloader;

import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.Plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * The Downloader Plugin
 * This plugin allows downloading of DASH, SmoothStreaming and plain-old mp4 files.
 */
public class DownloaderPlugin extends Plugin {

    /**
     * Storage-low modes accepted by the constructors and logged as "Pause" or "Queue".
     */
    public static final int STORAGE_LOW_MODE_PAUSE = 1;
    public static final int STORAGE_LOW_MODE_QUEUED = 2;

    public static final int DEFAULT_NUM_PARALLEL_DOWNLOADS = 10;
    public static final int DEFAULT_DOWNLOADER_THREADS_PRIORITY = Thread.NORM_PRIORITY;
    public static final long DEFAULT_METADATA_PERSIST_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    public static boolean DEBUG = false;
    static final String PLUGIN_NOT_REGISTERED_MSG = "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK";
    private static final String TAG = "DownloaderPlugin";
    private static final int DEFAULT_THRESHOLD_PERCENTAGE = 5;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which fits in an int before it is widened to long.
     */
    private static final long DEFAULT_THRESHOLD_BYTES = 500 * 1024 * 1024;
    /**
     * Set to true only in register.
     */
    static boolean REGISTERED = false;
    /**
     * These defaults hold until a constructor overwrites them.
     */
    static int NUM_PARALLEL_DOWNLOADS = DownloaderPlugin.DEFAULT_NUM_PARALLEL_DOWNLOADS;
    static long METADATA_PERSIST_INTERVAL_MS = DownloaderPlugin.DEFAULT_METADATA_PERSIST_INTERVAL_MS;
    static int DOWNLOADER_THREADS_PRIORITY = DownloaderPlugin.DEFAULT_DOWNLOADER_THREADS_PRIORITY;
    static int STORAGE_LOW_MODE = STORAGE_LOW_MODE_PAUSE;
    static DownloadNotificationProvider notificationProvider;
    private int storageLowThresholdPercent = DEFAULT_THRESHOLD_PERCENTAGE;
    private long storageLowThresholdBytes = DEFAULT_THRESHOLD_BYTES;

    public DownloaderPlugin(DownloadNotificationProvider notificationProvider) {
        this(notificationProvider, DownloaderPlugin.DEFAULT_NUM_PARALLEL_DOWNLOADS);
    }

    /**
     * Delegates to the five-argument constructor with pause mode, the default thread priority and
     * the default persist interval.
     */
    public DownloaderPlugin(DownloadNotificationProvider notificationProvider, @IntRange(from = 1) int numDownloads) {
        this(notificationProvider, numDownloads, STORAGE_LOW_MODE_PAUSE, DownloaderPlugin.DEFAULT_DOWNLOADER_THREADS_PRIORITY, DEFAULT_METADATA_PERSIST_INTERVAL_MS);
    }

    /**
     * Sets only the provider, the parallel count and the mode. Thread priority and persist
     * interval keep whatever values the statics hold at that moment, which may have come from an
     * earlier instance.
     */
    public DownloaderPlugin(DownloadNotificationProvider notificationProvider, @IntRange(from = 1) int numDownloads, @StorageLowMode int onStorageLowMode) {
        DownloaderPlugin.notificationProvider = notificationProvider;
        DownloaderPlugin.NUM_PARALLEL_DOWNLOADS = Math.max(1, numDownloads);
        DownloaderPlugin.STORAGE_LOW_MODE = onStorageLowMode;
    }

    public DownloaderPlugin(DownloadNotificationProvider notificationProvider, @IntRange(from = 1) int numDownloads, @StorageLowMode int onStorageLowMode, int downloaderThreadPriority,
                            @IntRange(from = 1) long metadataEvery) {
        DownloaderPlugin.notificationProvider = notificationProvider;
        // A count below 1 is raised to 1, so a value of 0 gives one parallel download.
        DownloaderPlugin.NUM_PARALLEL_DOWNLOADS = Math.max(1, numDownloads);
        DownloaderPlugin.STORAGE_LOW_MODE = onStorageLowMode;
        DownloaderPlugin.DOWNLOADER_THREADS_PRIORITY = downloaderThreadPriority;
        // A value of zero or less leaves the current interval unchanged.
        if (metadataEvery > 0) {
            DownloaderPlugin.METADATA_PERSIST_INTERVAL_MS = metadataEvery;
        }
    }


    /**
     * Sets the storage low threshold used to decide whether enough free disk space is available.
     *
     * @param percentage    the percentage of free disk space below which starting a new download won't be allowed
     * @param bytesAbsolute the absolute bytes below which starting a new download won't be allowed
     */
    public void setStorageLowThreshold(@IntRange(from = 0, to = 100) int percentage, @IntRange(from = 0) long bytesAbsolute) {
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("The storage low threshold in percent should be 0 <= value <= 100 but it is " + percentage);
        }
        if (bytesAbsolute < 0) {
            throw new IllegalArgumentException("The storage low threshold in bytes must be > 0!");
        }
        storageLowThresholdBytes = bytesAbsolute;
        storageLowThresholdPercent = percentage;
    }

    /**
     * @param totalDiskBytes the size of the disk in bytes
     * @return the number of bytes which should be available before starting a new download
     */
    public long getStorageLowThreshold(@IntRange(from = 0) long totalDiskBytes) {
        // Returns the lower of the percentage and absolute limits. The product is computed before
        // dividing, so the integer division keeps precision. On a 64 GiB disk (68,719,476,736
        // bytes) at 5%, the percentage gives 3,435,973,836, so the 524,288,000 cap applies. On a 4
        // GiB disk it gives 214,748,364, which is below the cap and is returned.
        return Math.min(totalDiskBytes * storageLowThresholdPercent / 100, storageLowThresholdBytes);
    }

    @Override
    protected void register() {
        Log.i(TAG, "Plugin registered. Parallel Chunk Downloads: " + NUM_PARALLEL_DOWNLOADS + ". Priority of download threads: "
                + DOWNLOADER_THREADS_PRIORITY + ". Storage-Low Mode: " + (STORAGE_LOW_MODE == STORAGE_LOW_MODE_PAUSE ? "Pause" : "Queue"));
        // Exposes this instance's thresholds to the disk-space checks; a plugin registered later
        // replaces it.
        DiskSpaceUtils.REGISTERED_PLUGIN = this;
        REGISTERED = true;
    }

    @NonNull
    @Override
    public String getId() {
        return "plugin_downloader";
    }

    /**
     * Restricts storage-low mode arguments to the two constants at compile time; the annotation is
     * not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STORAGE_LOW_MODE_PAUSE, STORAGE_LOW_MODE_QUEUED})
    public @interface StorageLowMode {
    }
}
