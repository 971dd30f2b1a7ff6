/*
 * Translates media track type constants into renderer track indexes, and turns both kinds of value
 * into readable labels for logging.
 */
package com.branovex.android.utils;

import androidx.annotation.NonNull;

import com.branovex.media3.common.C;

public final class TrackTypeUtils {

    private TrackTypeUtils() {
    }

    // Renderer track types: 0 video, 1 audio, 2 text, 3 metadata, 4 DTS
    public static int convertExoTrackTypeToRendererTrackType(int type) {
        // Only the four listed types map; everything else, including image and camera-motion
        // tracks, yields -1, and index 4 is never produced here.
        switch (type) {
            case C.TRACK_TYPE_VIDEO:
                return 0;

            case C.TRACK_TYPE_AUDIO:
                return 1;

            case C.TRACK_TYPE_TEXT:
                return 2;

            case C.TRACK_TYPE_METADATA:
                return 3;

            default:
                return -1;
        }
    }

    @NonNull
    public static String getExoTrackTypeString(int type) {
        switch (type) {
            case C.TRACK_TYPE_VIDEO:
                return "VIDEO";

            case C.TRACK_TYPE_AUDIO:
                return "AUDIO";

            case C.TRACK_TYPE_TEXT:
                return "TEXT";

            case C.TRACK_TYPE_METADATA:
                return "METADATA";

            case C.TRACK_TYPE_DEFAULT:
            case C.TRACK_TYPE_IMAGE:
            case C.TRACK_TYPE_CAMERA_MOTION:
            case C.TRACK_TYPE_NONE:
            case C.TRACK_TYPE_UNKNOWN:
            default:
                // The named types share this fallback with unknown values, so each prints as "TYPE
                // = " followed by its numeric value.
                return "TYPE = " + type;
        }
    }

    public static String getRendererTrackTypeString(int type) {
        switch (type) {
            case 0:
                return "Video-Track";

            case 1:
                return "Audio-Track";

            case 2:
                return "Text-Track";

            case 3:
                return "Metadata-Track";

            case 4:
                return "DTS-Track";

            default:
                // Also catches the -1 from convertExoTrackTypeToRendererTrackType, giving
                // "Unknown-Track--1".
                return "Unknown-Track-" + type;
        }
    }
}
