package com.branovex.sdk.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ImageDataCache is used to cache downloaded image data in
 * order to re-provide previously loaded images.
 */
class ImageDataCache {
    /**
     * The image data cache of downloaded images.
     */
    private final Map<Uri, byte[]> imageDataCache;

    /**
     * The load information cache keeps track of in flight image loading operations.
     */
    private final Set<Uri> imagesInFlight;

    /**
     * The current bitmap against which we do the clipping.
     */
    private final Object currentBitmapLock;
    private Bitmap currentBitmap;
    /**
     * The current bitmap key
     */
    private Uri currentBitmapUrl;

    ImageDataCache() {
        imageDataCache = new HashMap<>();
        imagesInFlight = new HashSet<>();
        currentBitmapLock = new Object();
    }

    boolean contains(@NonNull ThumbnailEntry entry) {
        if (entry == null) {
            return false;
        }
        synchronized (imageDataCache) {
            return imageDataCache.containsKey(entry.imageUri);
        }
    }

    /**
     * Returns a bitmap that matches the given entry or null if the data
     * is not loaded.
     * <p>
     * The method only returns a cached version if available. It will not do any
     * async work.
     *
     * @return the bitmap matching the specified entry parameters
     */
    @Nullable
    Bitmap get(@Nullable ThumbnailEntry entry) {
        if (entry == null) {
            return null;
        }
        // Check bitmap cache
        boolean needCreateCurrentBitmap = false;
        synchronized (currentBitmapLock) {
            if (currentBitmapUrl == null || !currentBitmapUrl.equals(entry.imageUri)) {
                needCreateCurrentBitmap = true;
            }
        }
        if (needCreateCurrentBitmap) {
            byte[] data;
            synchronized (imageDataCache) {
                data = imageDataCache.get(entry.imageUri);
            }
            if (data == null) {
                return null;
            }

            synchronized (currentBitmapLock) {
                currentBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                currentBitmapUrl = entry.imageUri;
                if (currentBitmap == null) {
                    currentBitmapUrl = null;
                    return null;
                }
            }
        }
        synchronized (currentBitmapLock) {
            if (currentBitmapUrl == null || !currentBitmapUrl.equals(entry.imageUri)) {
                return get(entry);
            }
            Bitmap b = currentBitmap;
            if (entry.gridSize != null) {
                if (entry.gridSize.x > 1 || entry.gridSize.y > 1) {
                    int intW = b.getWidth() / entry.gridSize.x;
                    int intH = b.getHeight() / entry.gridSize.y;

                    int intX = entry.x * intW;
                    int intY = entry.y * intH;
                    b = Bitmap.createBitmap(b, intX, intY, intW, intH);
                }
            } else {
                if (entry.x >= 0) {
                    b = Bitmap.createBitmap(b, entry.x, entry.y, entry.w, entry.h);
                }
            }

            return b;
        }
    }

    /**
     * Loads the thumbnail image that relates to the given thumbnail load instance.
     *
     * @param load   that has at least one thumbnail that needs to be loaded.
     * @param loader the loader used to fetch the image data.
     * @throws Exception in case that loading the thumbnail failed or was cancelled through thread interruption.
     */
    public void load(@NonNull ThumbnailLoad load, @NonNull ThumbnailLoader loader) throws Exception {
        load.load(loader, this, (data, entry) -> {
            entry.setDataLoaded(true);
        });
    }

    /**
     * Loads the thumbnail entry data for the given entry
     *
     * @return the loaded data, or null if the data was already cached
     */
    @Nullable
    byte[] loadData(@NonNull ThumbnailEntry entry, @NonNull ThumbnailLoader thumbnailLoader) throws Exception {
        final Uri imageUri = entry.imageUri;
        synchronized (imageDataCache) {
            while (true) {
                if (contains(entry)) {
                    // Return immediately since it is already loaded.
                    return null;
                } else {
                    if (imagesInFlight.add(imageUri)) {
                        // Successfully marked as loading, next trigger loading
                        break;
                    } else {
                        // Wait on image cache notify which will be called once a download is done
                        try {
                            imageDataCache.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw e;
                        }
                    }
                }
            }
        }
        byte[] data = null;
        try {
            ThumbnailDebugLogger.onEntryLoad(entry);
            data = thumbnailLoader.load(imageUri);
            return data;
        } finally {
            // Cleanup loading information and notify others.
            synchronized (imageDataCache) {
                if (data != null) {
                    imageDataCache.put(imageUri, data);
                }
                imagesInFlight.remove(imageUri);
                imageDataCache.notifyAll();
            }
        }
    }

    /**
     * Tries to delete the entry from the cache.
     *
     * @return true if the entry was deleted, false otherwise.
     */
    public boolean delete(@NonNull ThumbnailEntry entry) {
        boolean contained = false;
        synchronized (imageDataCache) {
            byte[] data = imageDataCache.remove(entry.imageUri);
            contained = data != null;
        }
        return contained;
    }
}
