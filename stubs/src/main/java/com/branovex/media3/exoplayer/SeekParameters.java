/* Stand-in for the media3 fork's SeekParameters (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

/** How far a seek may move to land on a sync point: tolerances before and after the target. */
public final class SeekParameters {

    public static final SeekParameters EXACT = new SeekParameters(0, 0);
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE);
    public static final SeekParameters PREVIOUS_SYNC = new SeekParameters(Long.MAX_VALUE, 0);
    public static final SeekParameters NEXT_SYNC = new SeekParameters(0, Long.MAX_VALUE);
    public static final SeekParameters DEFAULT = EXACT;

    public final long toleranceBeforeUs;
    public final long toleranceAfterUs;

    public SeekParameters(long toleranceBeforeUs, long toleranceAfterUs) {
        this.toleranceBeforeUs = toleranceBeforeUs;
        this.toleranceAfterUs = toleranceAfterUs;
    }

    /** Picks the sync point nearest to the position within the tolerances, or the position. */
    public long resolveSeekPositionUs(long positionUs, long firstSyncUs, long secondSyncUs) {
        long minUs = toleranceBeforeUs == Long.MAX_VALUE ? Long.MIN_VALUE : positionUs - toleranceBeforeUs;
        long maxUs = toleranceAfterUs == Long.MAX_VALUE ? Long.MAX_VALUE : positionUs + toleranceAfterUs;
        boolean firstOk = minUs <= firstSyncUs && firstSyncUs <= maxUs;
        boolean secondOk = minUs <= secondSyncUs && secondSyncUs <= maxUs;
        if (firstOk && secondOk) {
            return Math.abs(firstSyncUs - positionUs) <= Math.abs(secondSyncUs - positionUs) ? firstSyncUs : secondSyncUs;
        }
        return firstOk ? firstSyncUs : secondOk ? secondSyncUs : minUs > Long.MIN_VALUE ? Math.max(positionUs, minUs) : positionUs;
    }
}
