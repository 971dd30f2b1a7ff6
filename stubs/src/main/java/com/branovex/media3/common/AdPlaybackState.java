/* Stand-in for the media3 fork's AdPlaybackState (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/** The ad groups of a period: when each group plays and the durations of its ads. */
public final class AdPlaybackState {

    /** A group of ads played at one position of the content. */
    public static final class AdGroup {
        /** Position in the period (C.TIME_END_OF_SOURCE for a post-roll). */
        public final long timeUs;
        /** Number of ads, C.LENGTH_UNSET while unknown. */
        public final int count;
        /** Duration of each ad, C.TIME_UNSET where unknown. */
        public final long[] durationsUs;

        public AdGroup(long timeUs) {
            this(timeUs, C.LENGTH_UNSET, new long[0]);
        }

        public AdGroup(long timeUs, int count, long[] durationsUs) {
            this.timeUs = timeUs;
            this.count = count;
            this.durationsUs = durationsUs;
        }

        public AdGroup withAdDurationsUs(long[] durationsUs) {
            return new AdGroup(timeUs, Math.max(count, durationsUs.length), durationsUs);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof AdGroup)) {
                return false;
            }
            AdGroup o = (AdGroup) obj;
            return timeUs == o.timeUs && count == o.count && Arrays.equals(durationsUs, o.durationsUs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(timeUs, count) * 31 + Arrays.hashCode(durationsUs);
        }
    }

    /** No ads. */
    public static final AdPlaybackState NONE = new AdPlaybackState(null, new AdGroup[0]);

    @Nullable
    public final Object adsId;
    public final int adGroupCount;
    private final AdGroup[] adGroups;

    public AdPlaybackState(@Nullable Object adsId, long... adGroupTimesUs) {
        this(adsId, groupsFor(adGroupTimesUs));
    }

    private AdPlaybackState(@Nullable Object adsId, AdGroup[] adGroups) {
        this.adsId = adsId;
        this.adGroups = adGroups;
        this.adGroupCount = adGroups.length;
    }

    private static AdGroup[] groupsFor(long[] timesUs) {
        AdGroup[] groups = new AdGroup[timesUs.length];
        for (int i = 0; i < timesUs.length; i++) {
            groups[i] = new AdGroup(timesUs[i]);
        }
        return groups;
    }

    public AdGroup getAdGroup(int adGroupIndex) {
        return adGroups[adGroupIndex];
    }

    /** A copy with the ad durations of every group replaced. */
    public AdPlaybackState withAdDurationsUs(long[][] adDurationUs) {
        AdGroup[] groups = adGroups.clone();
        for (int i = 0; i < adGroupCount && i < adDurationUs.length; i++) {
            groups[i] = groups[i].withAdDurationsUs(adDurationUs[i]);
        }
        return new AdPlaybackState(adsId, groups);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AdPlaybackState)) {
            return false;
        }
        AdPlaybackState o = (AdPlaybackState) obj;
        return Objects.equals(adsId, o.adsId) && Arrays.equals(adGroups, o.adGroups);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(adsId) + Arrays.hashCode(adGroups);
    }
}
