/*
 * Declares what the thumbnails renderer can handle: one custom track type, formats whose sample
 * MIME type is exactly "image/jpeg", and no adaptation across MIME types. ThumbnailsTrackRenderer
 * delegates its format check to a shared instance of this class.
 */
package com.branovex.sdk.thumbs;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.exoplayer.RendererCapabilities;

/**
 * This class is required to mark that the {@link ThumbnailsTrackRenderer} indeed supports the
 * playback of image/jpeg track.
 */
final class ThumbnailsRendererCapabilities implements RendererCapabilities {


    private static final String TAG = "ThumbnailsRendererCapabilities";

    @Override
    public int getTrackType() {
        // This is the same track type value that ThumbnailsTrackRenderer passes to its base
        // constructor.
        return 10100;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The literal is the receiver of equals, so a format with a null sampleMimeType is reported as
     * unsupported rather than throwing.
     */
    @Override
    @SuppressLint("WrongConstant")
    public int supportsFormat(Format format) throws ExoPlaybackException {
        // 4: format handled, 0: unsupported type
        return "image/jpeg".equals(format.sampleMimeType) ? 4 : 0;
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
    }
}
