/*
 * Caches subtitle bitmaps by URI or embedded-image id and draws them onto the current subtitles
 * canvas. Images enter through addImageFromBitmap, either from an ImageDownloadTask after a URL
 * download or from decoded Base64 data. The store methods return the image size once it is cached,
 * or null while it is unavailable. The cache map is accessed under the pool's monitor, pending
 * URLs live in a concurrent map, and drawing has no effect until setCanvas supplies a canvas.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePool {

    private static final String TAG = "ImagePool";
    private static final int IMAGE_POOL_SIZE = 10;

    private final static Paint IMAGE_PAINT = new Paint();

    /**
     * Insertion-ordered map that drops its oldest entry once more than 10 images are stored, so
     * the eleventh put evicts the first one stored; reads do not refresh an entry's position.
     */
    private Map<String, Bitmap> imagePool = new LinkedHashMap<String, Bitmap>(IMAGE_POOL_SIZE) {

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > IMAGE_POOL_SIZE;
        }
    };

    /**
     * Used as a set of URIs whose download is in progress; each value repeats its key.
     */
    private ConcurrentHashMap<String, String> pendingDownloadURLs = new ConcurrentHashMap<>();
    @Nullable
    private Canvas subtitlesCanvas;

    void setCanvas(@Nullable Canvas subtitlesCanvas) {
        this.subtitlesCanvas = subtitlesCanvas;
    }

    private void drawImageFromURI(String imageURI, int x, int y, int width, int height) {
        Bitmap image = null;
        synchronized (this) {
            image = this.imagePool.get(imageURI);
        }
        if (image != null) {
            renderImage(x, y, width, height, image);
        }
    }

    private void drawImageFromId(String id, int x, int y, int width, int height) {
        Bitmap imageFromURI = null;
        synchronized (this) {
            imageFromURI = this.imagePool.get(id);
        }
        if (imageFromURI != null) {
            renderImage(x, y, width, height, imageFromURI);
        }
    }

    /**
     * Stretches the whole bitmap into the target box. For example, a 100x50 image at x 10, y 20
     * with size 200x100 is drawn into Rect(10, 20, 210, 120) at twice its size.
     */
    private void renderImage(int x, int y, int width, int height, Bitmap image) {
        if (this.subtitlesCanvas == null) {
            return;
        }
        if (image == null) {
            return;
        }

        Rect source = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dest = new Rect(x, y, x + width, y + height);
        this.subtitlesCanvas.drawBitmap(image, source, dest, IMAGE_PAINT);
    }

    private Point storeImageFromData(String id, String base64ImageData) {
        Bitmap imageFromURI = null;
        synchronized (this) {
            imageFromURI = this.imagePool.get(id);
        }
        // An id already in the pool is not decoded again; its cached size is returned.
        if (imageFromURI != null) {
            return new Point(imageFromURI.getWidth(), imageFromURI.getHeight());
        }
        if (imageFromURI == null) {
            try {
                byte[] imageData = Base64.decode(base64ImageData, Base64.DEFAULT);
                Bitmap image = addImageFromByteArray(id, imageData, imageData.length);
                if (image == null) {
                    return null;
                }
                return new Point(image.getWidth(), image.getHeight());

            } catch (Exception e) {
                Log.e(TAG, "Error while decoding embedded image " + id + ": " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns the size only when the image is already pooled; otherwise it starts a download
     * unless one is pending and returns null, so callers must ask again later.
     */
    private Point storeImageFromURI(String imageURI) {
        Bitmap fromURI = null;
        synchronized (this) {
            fromURI = this.imagePool.get(imageURI);
        }
        if (fromURI == null) {
            addImageFromURI(imageURI);
        } else {
            return new Point(fromURI.getWidth(), fromURI.getHeight());
        }
        return null;
    }


    private boolean addImageFromURI(String imageURI) {
        synchronized (this) {
            if (this.pendingDownloadURLs.containsKey(imageURI)) {
                return true;
            }
            else if (this.imagePool.containsKey(imageURI)) {
                return true;
            }
        }
        // Marked pending before the task starts so that repeated requests for the same URI do not
        // queue further downloads.
        this.pendingDownloadURLs.put(imageURI, imageURI);
        synchronized (this) {
            ImageDownloadTask downloadTask = new ImageDownloadTask(this);
            downloadTask.execute(imageURI);
        }
        return true;
    }

    private Bitmap addImageFromByteArray(String imageKey, byte[] imageData, long imageDataLength) {
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, (int)imageDataLength);
        if (image == null) {
            Log.e(TAG, "addImageFromByteArray() - " + "Image is null after decode!!");
            return null;
        }
        addImageFromBitmap(imageKey, image);
        return image;
    }

    /**
     * Clears the pending mark before caching, so a later request for this key finds the pooled
     * image.
     */
    void addImageFromBitmap(String imageURI, Bitmap image) {
        this.pendingDownloadURLs.remove(imageURI);
        synchronized (this) {
            this.imagePool.put(imageURI, image);
        }
    }
}
