/* Stand-in for the media3 fork's HlsMediaPlaylist (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.exoplayer.hls.Interstitial;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** An HLS media playlist: its segments, timing, date ranges and interstitials. */
public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final int PLAYLIST_TYPE_UNKNOWN = 0;
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;

    /** A media segment (or the initialization segment of EXT-X-MAP). */
    public static final class Segment {
        /** The segment URL, resolved against the playlist URL. */
        public final String url;
        @Nullable
        public final Segment initializationSegment;
        public final long durationUs;
        public final String title;
        /** Number of EXT-X-DISCONTINUITY tags before the segment. */
        public final int relativeDiscontinuitySequence;
        /** Start of the segment in microseconds from the start of the playlist. */
        public final long relativeStartTimeUs;
        /** DRM data of SAMPLE-AES keys, or null. */
        @Nullable
        public final DrmInitData drmInitData;
        /** The resolved key URL of AES-128 encryption, or null. */
        @Nullable
        public final String fullSegmentEncryptionKeyUri;
        /** The AES-128 IV as hex ("0x..."), or null. */
        @Nullable
        public final String encryptionIV;
        public final long byteRangeOffset;
        /** Byte range length, C.LENGTH_UNSET for the whole resource. */
        public final long byteRangeLength;
        public final boolean hasGapTag;

        public Segment(String url, @Nullable Segment initializationSegment, long durationUs,
                String title, int relativeDiscontinuitySequence, long relativeStartTimeUs,
                @Nullable DrmInitData drmInitData, @Nullable String fullSegmentEncryptionKeyUri,
                @Nullable String encryptionIV, long byteRangeOffset, long byteRangeLength,
                boolean hasGapTag) {
            this.url = url;
            this.initializationSegment = initializationSegment;
            this.durationUs = durationUs;
            this.title = title;
            this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.drmInitData = drmInitData;
            this.fullSegmentEncryptionKeyUri = fullSegmentEncryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.byteRangeOffset = byteRangeOffset;
            this.byteRangeLength = byteRangeLength;
            this.hasGapTag = hasGapTag;
        }
    }

    /** An EXT-X-DATERANGE (tags with the same ID merged). */
    public static final class DateRange {
        public final String id;
        /** CLASS, or null. */
        @Nullable
        public final String className;
        /** START-DATE in microseconds since the epoch. */
        public final long startTimeUs;
        /** END-DATE (or start + DURATION) in microseconds since the epoch, C.TIME_UNSET if open. */
        public final long endTimeUs;
        /** DURATION in seconds, -1 when not given. */
        public final double durationSec;
        /** PLANNED-DURATION in seconds, -1 when not given. */
        public final double plannedDuration;
        /** CUE as written (e.g. "PRE", "POST,ONCE"), or null. */
        @Nullable
        public final String cue;
        /** SCTE35-CMD, SCTE35-IN and SCTE35-OUT as written (hex "0x..."), or null. */
        @Nullable
        public final String scte35cmd;
        @Nullable
        public final String scte35in;
        @Nullable
        public final String scte35out;
        /** The X-... attributes, unquoted. */
        public final Map<String, String> clientAttributes;

        public DateRange(String id, @Nullable String className, long startTimeUs, long endTimeUs,
                double durationSec, double plannedDuration, @Nullable String cue,
                @Nullable String scte35cmd, @Nullable String scte35in, @Nullable String scte35out,
                Map<String, String> clientAttributes) {
            this.id = id;
            this.className = className;
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
            this.durationSec = durationSec;
            this.plannedDuration = plannedDuration;
            this.cue = cue;
            this.scte35cmd = scte35cmd;
            this.scte35in = scte35in;
            this.scte35out = scte35out;
            this.clientAttributes = Collections.unmodifiableMap(clientAttributes);
        }
    }

    /** One of the PLAYLIST_TYPE_* constants. */
    public final int playlistType;
    /** EXT-X-START TIME-OFFSET in microseconds, C.TIME_UNSET when not given. */
    public final long startOffsetUs;
    /**
     * With EXT-X-PROGRAM-DATE-TIME: the wall-clock time of the playlist start in microseconds
     * since the epoch; otherwise 0.
     */
    public final long startTimeUs;
    public final boolean hasDiscontinuitySequence;
    public final int discontinuitySequence;
    public final long mediaSequence;
    public final int version;
    public final long targetDurationUs;
    /** Whether EXT-X-ENDLIST is present (the playlist won't change any more). */
    public final boolean hasEndTag;
    public final boolean hasProgramDateTime;
    /** The DRM data of the first SAMPLE-AES key of the playlist, or null. */
    @Nullable
    public final DrmInitData protectionSchemes;
    public final List<Segment> segments;
    public final List<DateRange> dateRanges;
    /** The interstitials among the date ranges, in playlist order. */
    public final List<Interstitial> interstitials;
    /** Sum of the segment durations. */
    public final long durationUs;

    public HlsMediaPlaylist(int playlistType, String baseUri, List<String> tags, long startOffsetUs,
            long startTimeUs, boolean hasDiscontinuitySequence, int discontinuitySequence,
            long mediaSequence, int version, long targetDurationUs, boolean hasIndependentSegments,
            boolean hasEndTag, boolean hasProgramDateTime, @Nullable DrmInitData protectionSchemes,
            List<Segment> segments, List<DateRange> dateRanges, List<Interstitial> interstitials) {
        super(baseUri, tags, hasIndependentSegments);
        this.playlistType = playlistType;
        this.startOffsetUs = startOffsetUs;
        this.startTimeUs = startTimeUs;
        this.hasDiscontinuitySequence = hasDiscontinuitySequence;
        this.discontinuitySequence = discontinuitySequence;
        this.mediaSequence = mediaSequence;
        this.version = version;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.hasProgramDateTime = hasProgramDateTime;
        this.protectionSchemes = protectionSchemes;
        this.segments = Collections.unmodifiableList(segments);
        this.dateRanges = Collections.unmodifiableList(dateRanges);
        this.interstitials = Collections.unmodifiableList(interstitials);
        if (segments.isEmpty()) {
            this.durationUs = 0;
        } else {
            Segment last = segments.get(segments.size() - 1);
            this.durationUs = last.relativeStartTimeUs + last.durationUs;
        }
    }

    /** startTimeUs + durationUs. */
    public long getEndTimeUs() {
        return startTimeUs + durationUs;
    }

    /** Whether the playlist is live: no EXT-X-ENDLIST and not of type VOD. */
    public boolean isLive() {
        return !hasEndTag && playlistType != PLAYLIST_TYPE_VOD;
    }
}
