/*
 * Immutable value holder for one HLS EXT-X-DATERANGE tag of a media playlist: its id, class,
 * start and end times in microseconds, durations in seconds, cue, the three SCTE-35 attributes
 * and the client (X-) attributes. The timeline manager copies each media3 date range into one of
 * these, field by field and in playlist order, and the player UI reads the class and start time
 * to place interstitial marks.
 */
package com.branovex.android.player.models.hls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;

/**
 * Represents a single HLS date range.
 */
public final class HlsDateRange {

    @NonNull
    public final String id;
    /**
     * Absolute start time in microseconds.
     */
    public final long startTimeUs;
    /**
     * The CLASS attribute, for example "com.apple.hls.interstitial" for interstitials.
     */
    @Nullable
    public final String className;
    @Nullable
    public final String cue;
    /**
     * Absolute end time in microseconds, as the playlist gave it.
     */
    public final long endTimeUs;
    public final double durationSec;
    public final double plannedDuration;
    @Nullable
    public final String scte35cmd;
    @Nullable
    public final String scte35in;
    @Nullable
    public final String scte35out;
    /**
     * The X- attributes by name; never null.
     */
    @NonNull
    public final Map<String, String> clientAttributes;

    public HlsDateRange(@NonNull String id,
                        long startTimeUs,
                        @Nullable String className,
                        @Nullable String cue,
                        long endTimeUs,
                        double durationSec,
                        double plannedDuration,
                        @Nullable String scte35cmd,
                        @Nullable String scte35in,
                        @Nullable String scte35out,
                        @Nullable Map<String, String> clientAttributes) {
        this.id = id;
        this.startTimeUs = startTimeUs;
        this.className = className;
        this.cue = cue;
        this.endTimeUs = endTimeUs;
        this.durationSec = durationSec;
        this.plannedDuration = plannedDuration;
        this.scte35cmd = scte35cmd;
        this.scte35in = scte35in;
        this.scte35out = scte35out;
        this.clientAttributes = clientAttributes == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(clientAttributes);
    }
}
