package com.branovex.sdk.thumbs;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;

interface ThumbnailLoader {

    interface Factory {
        @NonNull ThumbnailLoader create();
    }

    /**
     * Loads the data for a single image
     * @param imageUri The URI of the image to load
     * @return The image data
     * @throws Exception If the image could not be loaded
     */
    byte[] load(Uri imageUri) throws Exception;

    InputStream loadStream(Uri imageUri) throws Exception;

    void dispose();

    boolean isStreamingSupported();

}
