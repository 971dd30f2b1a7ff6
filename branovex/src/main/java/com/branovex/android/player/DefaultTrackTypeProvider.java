/*
 * Sorts video formats into SD, HD, FHD and UHD classes by resolution, represents each class as a
 * bit flag and gives it a weight. Thresholds come from the constructor and are checked from the
 * highest class down, so a format lands in the first class it reaches. Because every class is a
 * single bit, getGroupType combines types with OR and typesOverlap tests them with AND.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;

public class DefaultTrackTypeProvider extends TrackTypeProvider {

    /**
     * Each pair holds the type bit (first) and its weight (second): SD 1/0.2, HD 2/0.3, FHD 4/0.5,
     * UHD 8/1.0.
     */
    @NonNull
    private static final Pair<Integer, Float> TYPE_SD = new Pair<>(1, 0.2f);

    @NonNull
    private static final Pair<Integer, Float> TYPE_HD = new Pair<>(1 << 1, 0.3f);

    @NonNull
    private static final Pair<Integer, Float> TYPE_FHD = new Pair<>(1 << 2, 0.5f);

    @NonNull
    private static final Pair<Integer, Float> TYPE_UHD = new Pair<>(1 << 3, 1.f);

    private final Point hdMinPx;
    private final Point fhdMinPx;
    private final Point uhdMinPx;

    public DefaultTrackTypeProvider() {
        // Default minimums are 1280x720 for HD, 1920x1080 for FHD and 3840x2160 for UHD.
        this(new Point(1280, 720), new Point(1920, 1080), new Point(3840, 2160));
    }

    public DefaultTrackTypeProvider(@NonNull Point hdMinPx, @NonNull Point fhdMinPx, @NonNull Point uhdMinPx) {
        this.hdMinPx = hdMinPx;
        this.fhdMinPx = fhdMinPx;
        this.uhdMinPx = uhdMinPx;
    }

    @Override
    public int getTrackType(@NonNull Format format) {
        // Non-video formats keep type 0.
        int type = 0;

        if(MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_VIDEO) {
            // Either dimension alone is enough. With the defaults, 1920x800 is FHD because its
            // width reaches 1920 even though 800 < 1080; 1280x720 is HD and 960x540 is SD.
            if(format.width >= uhdMinPx.x || format.height >= uhdMinPx.y) {
                type = TYPE_UHD.first;
            } else if(format.width >= fhdMinPx.x || format.height >= fhdMinPx.y) {
                type = TYPE_FHD.first;
            } else if(format.width >= hdMinPx.x || format.height >= hdMinPx.y) {
                type = TYPE_HD.first;
            } else {
                type = TYPE_SD.first;
            }
        }

        return type;
    }

    @Override
    public float getTrackTypeWeight(int type) {
        if(type == TYPE_SD.first) {
            return TYPE_SD.second;
        } else if(type == TYPE_HD.first) {
            return TYPE_HD.second;
        } else if(type == TYPE_FHD.first) {
            return TYPE_FHD.second;
        } else if(type == TYPE_UHD.first) {
            return TYPE_UHD.second;
        }

        // Unknown types, including 0 and combined group types such as 3 (SD|HD), get weight 1.0.
        return 1.f;
    }

    @Override
    public int getGroupType(int type1, int type2) {
        // For example, HD (2) and FHD (4) give group 6.
        return type1 | type2;
    }

    @Override
    public boolean typesOverlap(int type1, int type2) {
        // True when any class bit is shared: group 6 overlaps FHD (4) but not SD (1).
        return (type1 & type2) != 0;
    }
}
