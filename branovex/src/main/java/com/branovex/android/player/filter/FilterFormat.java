/*
 * One format of a track group as the track filters see it: the format, the other formats of its
 * group (so a filter can compare renditions) and whether it belongs to an ad. A filter that rejects
 * the format marks it with a reason bit; the track selector then drops it and reports the reason.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Format;

/**
 * A format offered to the {@link TrackFilter}s.
 */
public final class FilterFormat {

    @NonNull
    private final Format format;
    @NonNull
    private final Format[] groupFormats;
    private final boolean isAd;
    private int filterReason;

    /**
     * @param format       the format to check.
     * @param filterReason initial reason bits, 0 for a format not filtered yet.
     * @param groupFormats all formats of the format's group.
     * @param isAd         whether the group belongs to an ad.
     */
    public FilterFormat(@NonNull Format format, int filterReason, @NonNull Format[] groupFormats, boolean isAd) {
        this.format = format;
        this.filterReason = filterReason;
        this.groupFormats = groupFormats;
        this.isAd = isAd;
    }

    @NonNull
    public Format getFormat() {
        return format;
    }

    @NonNull
    public Format[] getGroupFormats() {
        return groupFormats;
    }

    public boolean isAd() {
        return isAd;
    }

    /**
     * Rejects the format for the given reason bit(s).
     */
    public void filter(int reason) {
        filterReason |= reason;
    }

    public boolean isFiltered() {
        return filterReason != 0;
    }

    /**
     * The ORed reason bits, 0 while the format is not filtered.
     */
    public int getFilterReason() {
        return filterReason;
    }
}
