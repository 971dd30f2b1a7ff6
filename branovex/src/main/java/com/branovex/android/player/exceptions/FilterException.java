/*
 * Warning raised when every track of a kind (video, audio or text) was removed by the track
 * selector's filters, so that kind cannot be played. It carries the media type and the ORed filter
 * reason bits, and its type code tells the kind: video, audio or text unsupported.
 */
package com.branovex.android.player.exceptions;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class FilterException extends BranovexPlayerException {

    /**
     * Error data key of the ORed filter reason bits.
     */
    public static final String FILTER_REASON = "filterReason";

    /**
     * 0 video, 1 audio, 2 text.
     */
    public final int mediaType;
    public final int filterReason;

    /**
     * @param mediaType    0 video, 1 audio, 2 text.
     * @param filterReason the ORed reasons the tracks were removed for.
     * @param reasonText   the reasons as text.
     */
    @NonNull
    public static FilterException create(int mediaType, int filterReason, @NonNull String reasonText) {
        final Bundle data = new Bundle();
        data.putInt(FILTER_REASON, filterReason);
        return new FilterException(mediaType, filterReason, typeFor(mediaType),
                "All " + mediaTypeName(mediaType) + " tracks were filtered: " + reasonText, data);
    }

    private FilterException(int mediaType, int filterReason, int type, @NonNull String message, @NonNull Bundle data) {
        super(SEVERITY_WARNING, type, message, null, null, data);
        this.mediaType = mediaType;
        this.filterReason = filterReason;
    }

    private static int typeFor(int mediaType) {
        switch (mediaType) {
            case 0:
                return TYPE_VIDEO_UNSUPPORTED;
            case 1:
                return TYPE_AUDIO_UNSUPPORTED;
            case 2:
                return TYPE_TEXT_UNSUPPORTED;
            default:
                return TYPE_NO_PLAYABLE_CONTENT;
        }
    }

    @NonNull
    private static String mediaTypeName(int mediaType) {
        switch (mediaType) {
            case 0:
                return "video";
            case 1:
                return "audio";
            case 2:
                return "text";
            default:
                return "other";
        }
    }
}
