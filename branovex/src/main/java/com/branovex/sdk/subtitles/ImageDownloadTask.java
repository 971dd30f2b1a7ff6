/*
 * Downloads one subtitle image on an AsyncTask worker thread and hands the decoded bitmap back to
 * its ImagePool. doInBackground records the URI and any exception in fields. onPostExecute, which
 * AsyncTask runs on the main thread afterwards, reads them either to store the bitmap under that
 * URI or to log why it could not.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used by renderer to asynchronously download images for text/img are based subtitle format such as ttml/stp cea
 */
class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "ImageDownloadTask";
    private String imageURI;
    private ImagePool imagePool = null;
    private Exception exception;

    ImageDownloadTask(ImagePool imagePool) {
        this.imagePool = imagePool;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        try {
            this.imageURI = args[0];
            return loadImageFromUri(this.imageURI);
        }
        catch (Exception ex) {
            // The exception is kept rather than thrown so that onPostExecute can report it, and
            // the task then returns null.
            this.exception = ex;
        }
        return null;
    }

    /**
     * Adds the loaded image to the image pool or logs the failure.
     *
     * @param image the image that was loaded
     */
    @Override
    protected void onPostExecute(Bitmap image) {
        if (this.exception == null) {
            if (image != null) {
                this.imagePool.addImageFromBitmap(this.imageURI, image);
            } else {
                // A null bitmap without an exception means the stream was read but BitmapFactory
                // could not decode it as an image.
                Log.e(TAG, "Unable to add subtitle image to pool: " + this.imageURI);
            }
        } else {
            Log.e(TAG, "Unable to load subtitle image from '" + this.imageURI + "': " + this.exception.getMessage(), this.exception);
        }
    }

    private Bitmap loadImageFromUri(String imageURI) throws IOException {
        URL url = new URL(imageURI);
        URLConnection connection = url.openConnection();
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // The nested finally makes sure the HTTP connection is disconnected even if closing
            // the stream throws.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
    }
}
