/* Stand-in for the media3 fork's MediaPeriodId (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

/** Identifies a media period: its uid and, for ads, the ad group and ad index. */
public class MediaPeriodId {

    public final Object periodUid;
    public final int adGroupIndex;
    public final int adIndexInAdGroup;
    public final long windowSequenceNumber;
    public final int nextAdGroupIndex;

    public MediaPeriodId(Object periodUid) {
        this(periodUid, C.INDEX_UNSET);
    }

    public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
        this(periodUid, C.INDEX_UNSET, C.INDEX_UNSET, windowSequenceNumber, C.INDEX_UNSET);
    }

    public MediaPeriodId(Object periodUid, long windowSequenceNumber, int nextAdGroupIndex) {
        this(periodUid, C.INDEX_UNSET, C.INDEX_UNSET, windowSequenceNumber, nextAdGroupIndex);
    }

    public MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup,
            long windowSequenceNumber) {
        this(periodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber, C.INDEX_UNSET);
    }

    protected MediaPeriodId(MediaPeriodId other) {
        this(other.periodUid, other.adGroupIndex, other.adIndexInAdGroup, other.windowSequenceNumber,
                other.nextAdGroupIndex);
    }

    private MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup,
            long windowSequenceNumber, int nextAdGroupIndex) {
        this.periodUid = periodUid;
        this.adGroupIndex = adGroupIndex;
        this.adIndexInAdGroup = adIndexInAdGroup;
        this.windowSequenceNumber = windowSequenceNumber;
        this.nextAdGroupIndex = nextAdGroupIndex;
    }

    /** A copy with another period uid. */
    public MediaPeriodId copyWithPeriodUid(Object newPeriodUid) {
        return periodUid.equals(newPeriodUid) ? this
                : new MediaPeriodId(newPeriodUid, adGroupIndex, adIndexInAdGroup,
                        windowSequenceNumber, nextAdGroupIndex);
    }

    public boolean isAd() {
        return adGroupIndex != C.INDEX_UNSET;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaPeriodId)) {
            return false;
        }
        MediaPeriodId o = (MediaPeriodId) obj;
        return periodUid.equals(o.periodUid) && adGroupIndex == o.adGroupIndex
                && adIndexInAdGroup == o.adIndexInAdGroup
                && windowSequenceNumber == o.windowSequenceNumber
                && nextAdGroupIndex == o.nextAdGroupIndex;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + periodUid.hashCode();
        result = 31 * result + adGroupIndex;
        result = 31 * result + adIndexInAdGroup;
        result = 31 * result + (int) windowSequenceNumber;
        return 31 * result + nextAdGroupIndex;
    }
}
