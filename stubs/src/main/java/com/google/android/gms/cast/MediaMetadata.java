/* Stand-in for Google Cast's MediaMetadata: only the members this project uses. */
package com.google.android.gms.cast;

/** Metadata of a media item; this project only makes generic ones. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_GENERIC = 0;

    private final int mediaType;

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() {
        return mediaType;
    }
}
