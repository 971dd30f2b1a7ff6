/* Stand-in for the media3 fork's SsManifest (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.smoothstreaming.manifest;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.offline.FilterableManifest;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

/** A parsed Smooth Streaming client manifest (SmoothStreamingMedia). */
public class SsManifest implements FilterableManifest<SsManifest> {

    /** lookAheadCount when the manifest gives none. */
    public static final int UNSET_LOOKAHEAD = -1;

    /** The Protection element: DRM system and its data as a pssh box. */
    public static class ProtectionElement {
        public final UUID uuid;
        public final byte[] data;

        /**
         * Media3's ProtectionElement also takes and keeps an array of track encryption boxes built
         * from the key ID in the protection header; this stub has no such field.
         */
        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    /** A StreamIndex: one track type with its quality levels (formats) and chunk times. */
    public static class StreamElement {
        /** One of the C.TRACK_TYPE_* constants. */
        public final int type;
        @Nullable
        public final String subType;
        public final long timescale;
        @Nullable
        public final String name;
        public final int maxWidth;
        public final int maxHeight;
        public final int displayWidth;
        public final int displayHeight;
        @Nullable
        public final String language;
        public final Format[] formats;
        public final int chunkCount;

        private final String baseUri;
        private final String chunkTemplate;
        private final long[] chunkStartTimes;
        private final long lastChunkDuration;

        public StreamElement(String baseUri, String chunkTemplate, int type, @Nullable String subType,
                long timescale, @Nullable String name, int maxWidth, int maxHeight, int displayWidth,
                int displayHeight, @Nullable String language, Format[] formats,
                List<Long> chunkStartTimes, long lastChunkDuration) {
            this.baseUri = baseUri;
            this.chunkTemplate = chunkTemplate;
            this.type = type;
            this.subType = subType;
            this.timescale = timescale;
            this.name = name;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.language = language;
            this.formats = formats;
            this.chunkCount = chunkStartTimes.size();
            this.chunkStartTimes = new long[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                this.chunkStartTimes[i] = chunkStartTimes.get(i);
            }
            this.lastChunkDuration = lastChunkDuration;
        }

        /** Index of the chunk that holds the time (microseconds); 0 before the first one. */
        public int getChunkIndex(long timeUs) {
            int index = 0;
            for (int i = 0; i < chunkCount; i++) {
                if (getStartTimeUs(i) <= timeUs) {
                    index = i;
                } else {
                    break;
                }
            }
            return index;
        }

        public long getStartTimeUs(int chunkIndex) {
            return scale(chunkStartTimes[chunkIndex], C.MICROS_PER_SECOND, timescale);
        }

        public long getChunkDurationUs(int chunkIndex) {
            return chunkIndex == chunkCount - 1
                    ? scale(lastChunkDuration, C.MICROS_PER_SECOND, timescale)
                    : getStartTimeUs(chunkIndex + 1) - getStartTimeUs(chunkIndex);
        }

        /** The URL of a chunk of one quality level (track). */
        public Uri buildRequestUri(int track, int chunkIndex) {
            String bitrate = Integer.toString(formats[track].bitrate);
            String startTime = Long.toString(chunkStartTimes[chunkIndex]);
            String path = chunkTemplate
                    .replace("{bitrate}", bitrate)
                    .replace("{Bitrate}", bitrate)
                    .replace("{start time}", startTime)
                    .replace("{start_time}", startTime);
            // Resolution here goes through this stub's string-based resolve, not media3's RFC 3986
            // resolver, so results can differ for paths with dot segments or references starting
            // with "//".
            return Uri.parse(SsManifestParser.resolve(baseUri, path));
        }
    }

    public final int majorVersion;
    public final int minorVersion;
    public final int lookAheadCount;
    public final boolean isLive;
    @Nullable
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;
    /** Duration in microseconds, C.TIME_UNSET when unknown (live). */
    public final long durationUs;
    /** The live DVR window in microseconds, C.TIME_UNSET when not given. */
    public final long dvrWindowLengthUs;

    public SsManifest(int majorVersion, int minorVersion, long timescale, long duration,
            long dvrWindowLength, int lookAheadCount, boolean isLive,
            @Nullable ProtectionElement protectionElement, StreamElement[] streamElements) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.lookAheadCount = lookAheadCount;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
        this.durationUs = duration == 0 ? C.TIME_UNSET : scale(duration, C.MICROS_PER_SECOND, timescale);
        this.dvrWindowLengthUs = dvrWindowLength == 0
                ? C.TIME_UNSET : scale(dvrWindowLength, C.MICROS_PER_SECOND, timescale);
    }

    static long scale(long value, long multiplier, long divisor) {
        if (divisor <= 0) {
            return value;
        }
        if (divisor % multiplier == 0) {
            return value / (divisor / multiplier);
        }
        if (Math.abs(value) <= Long.MAX_VALUE / multiplier) {
            return value * multiplier / divisor;
        }
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(multiplier))
                .divide(BigInteger.valueOf(divisor)).longValue();
    }
}
