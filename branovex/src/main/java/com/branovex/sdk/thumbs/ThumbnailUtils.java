package com.branovex.sdk.thumbs;

import java.util.List;

class ThumbnailUtils {

    static long getActualPosition(long positionUs, List<Long> cuePoints, int thumbnailIndex) {
        if (cuePoints != null && !cuePoints.isEmpty() && positionUs >= cuePoints.get(0) &&
                positionUs <= cuePoints.get(cuePoints.size() - 1)) {
            int left = 0, right = cuePoints.size() - 1;

            // First, try to find an exact match
            while (left <= right) {
                int mid = left + (right - left) / 2;
                long midValue = cuePoints.get(mid);
                if (midValue == positionUs) {
                    return midValue;
                } else if (midValue < positionUs) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }

            // No exact match: left points to the next cue point, right to the previous one
            if (thumbnailIndex == 0) {
                return cuePoints.get(left);
            } else if (thumbnailIndex == 1) {
                return cuePoints.get(right);
            } else {
                // Return whichever of the two neighbouring cue points is closest
                long delta1, delta2;
                delta1 = Math.abs(positionUs - cuePoints.get(left));
                delta2 = Math.abs(positionUs - cuePoints.get(right));

                if (delta1 <= delta2) {
                    return cuePoints.get(left);
                }
                return cuePoints.get(right);
            }
        }

        return positionUs;
    }
}
