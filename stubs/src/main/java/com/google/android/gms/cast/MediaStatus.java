/* Stand-in for Google Cast's MediaStatus: the receiver's active tracks; only the members this project uses. */
package com.google.android.gms.cast;

/** The state of the media on a receiver: which tracks are active. */
public class MediaStatus {
    private final long[] activeTrackIds;

    public MediaStatus(long[] activeTrackIds) {
        this.activeTrackIds = activeTrackIds;
    }

    /** The active track ids, or null when none were chosen. */
    public long[] getActiveTrackIds() {
        return activeTrackIds == null ? null : activeTrackIds.clone();
    }
}
