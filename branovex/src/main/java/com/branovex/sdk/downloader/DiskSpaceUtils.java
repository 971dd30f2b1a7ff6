/*
 * Disk-space checks for downloads. isCausedByNoDiskSpace recognises an exception carrying the
 * marker message, or on API 21 and up one whose cause is an ENOSPC ErrnoException.
 * isEnoughDiskSpaceAvailable measures the filesystem of the nearest existing folder on the
 * download path and compares free bytes with a threshold from REGISTERED_PLUGIN. That field must
 * be set before any check.
 */
package com.branovex.sdk.downloader;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.branovex.utils.StringUtils;

import java.io.File;

class DiskSpaceUtils {
    private static final String TAG = "DiskSpace";

    static String NOT_ENOUGH_DISK_SPACE_MESSAGE = "NOT_ENOUGH_DISK_SPACE_MESSAGE";

    // Registered downloader plugin, used to query the storage low threshold
    static DownloaderPlugin REGISTERED_PLUGIN = null;

    /**
     * Null gives false. Only the direct cause is examined, so an ENOSPC error nested deeper is not
     * detected.
     */
    static boolean isCausedByNoDiskSpace(Exception e) {
        if (e == null)
            return false;

        // If Exception is thrown with our private error code
        if (e.getMessage() != null && e.getMessage().equals(NOT_ENOUGH_DISK_SPACE_MESSAGE)) {
            return true;
        }
            // If the cause is an ENOSPC system error
            if (Build.VERSION.SDK_INT >= 21) {
                Throwable throwed = e.getCause();
                if (throwed != null && throwed instanceof ErrnoException) {
                    if (((ErrnoException) (throwed)).errno == OsConstants.ENOSPC) {
                        return true;
                    }
                }
            }
        return false;
    }

    static boolean isEnoughDiskSpaceAvailable(File baseFolder) {
        try {
            // Without external storage the check is skipped
            File storage = Environment.getExternalStorageDirectory();
            if (storage == null)
                return true;
            // StatFs needs an existing path, so this walks up to the closest ancestor that exists.
            while(!baseFolder.exists()) {
                baseFolder = baseFolder.getParentFile();
            }
            StatFs stats = new StatFs(baseFolder.getAbsolutePath());
            long availableBytes;
            long totalBytes;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableBytes = stats.getAvailableBytes();
                totalBytes = stats.getTotalBytes();
            } else {
                // Before the byte methods existed, block counts are multiplied as long, which
                // keeps large volumes from overflowing int.
                availableBytes = (stats.getAvailableBlocks() * (long) stats.getBlockSize());
                totalBytes = (stats.getBlockCount() * (long) stats.getBlockSize());
            }

            if (DiskSpaceUtils.REGISTERED_PLUGIN == null) {
                Log.e(TAG, "Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
                // An unregistered plugin is an error, not a passed check.
                throw new RuntimeException("Downloader Plugin is not registered! Please call PlayerSDK.register(new DownloaderPlugin()) before you initialize the SDK");
            }

            long threshold = DiskSpaceUtils.REGISTERED_PLUGIN.getStorageLowThreshold(totalBytes);

            // The plugin derives the threshold from total capacity; for example, 300 MB free
            // against a 500 MB threshold gives false.
            if (availableBytes < threshold) {
                Log.w(TAG, "Not enough disk space to start downloads (" + StringUtils.stringForComputerSize(availableBytes) + "/" + StringUtils.stringForComputerSize(threshold) + ")");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // When no plugin is registered, any RuntimeException is rethrown, including the one
            // raised above. Other failures are logged and fall through to true.
            if (e instanceof RuntimeException && DiskSpaceUtils.REGISTERED_PLUGIN == null)
                throw (RuntimeException) e;
            Log.e(TAG, "Error while checking available disk space: " + e.getMessage(), e);
        }
        // Reached only after a caught error, so a failed measurement lets the download go ahead.
        return true;
    }
}
