/*
 * Static helpers that turn player and media values into short strings for debug output, plus one
 * that picks a chart color per format. Unknown codes fall back to "unknown" or "unknown-" plus the
 * code. Null or unusable inputs give an empty string rather than null, so callers can concatenate
 * the results directly.
 */
package com.branovex.sdk.debug;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.utils.StringUtils;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.datasource.DataSpec;

import java.util.Formatter;
import java.util.Locale;

public class Utils {

    private Utils() {}

    /**
     * Codes outside 0–4 all map to plain "unknown", without the number.
     */
    static String trackIdToString(int trackId) {
        switch (trackId) {
            case 0:
                return "video";
            case 1:
                return "audio";
            case 2:
                return "text";
            case 3:
                return "meta-data";
            case 4:
                return "audio-dts";
            default:
                return "unknown";
        }
    }

    /**
     * Unlike trackIdToString, an unmatched code keeps its number, e.g. 9 gives "unknown-9".
     */
    static String dataTypeToString(int dataType) {
        switch (dataType) {
            case 0:
                return "unknown";
            case 1:
                return "media";
            case 2:
                return "media-init";
            case 3:
                return "drm";
            case 4:
                return "manifest";
            case 5:
                return "time-sync";
            default:
                return "unknown-" + dataType;
        }
    }

    @NonNull
    static String videoFormatToString(@Nullable com.branovex.media3.common.Format format) {
        String formatString = "";
        // Both dimensions must be positive, so a format without a size yields the empty string.
        if (format != null && format.width > 0 && format.height > 0) {
            formatString = format.width + "x" + format.height + " @ " + StringUtils.stringForBitrate(format.bitrate);
        }
        return formatString;
    }

    @NonNull
    static String audioFormatToString(@Nullable com.branovex.media3.common.Format format) {
        String formatString = "";
        if (format != null) {
            formatString = "Channel count = " + format.channelCount + " sampleRate = " + format.sampleRate + " @ " + StringUtils.stringForBitrate(format.bitrate);
        }
        return formatString;
    }

    @NonNull
    static String mediaTimesToString(long mediaStartTimeMs, long mediaEndTimeMs) {
        String timeRange = "";
        // A negative start gives the empty string; the end is appended only when positive, so
        // start 0 and end 0 print a single time.
        if (mediaStartTimeMs >= 0) {
            timeRange = StringUtils.stringForTimeMs(mediaStartTimeMs, false, true);
            if (mediaEndTimeMs > 0) {
                timeRange = timeRange + "-" + StringUtils.stringForTimeMs(mediaEndTimeMs, false, true);
            }
        }
        return timeRange;
    }

    @NonNull
    static String rangeRequestToString(@NonNull DataSpec dataSpec) {
        String message = "";
        // Position 0 with length -1 prints nothing. Otherwise the end is an inclusive offset:
        // position 100 with length 50 prints "100-149", and position 500 with length -1 prints the
        // open range "500-".
        if (!(dataSpec.position == 0 && dataSpec.length == -1)) {
            String rangeRequest = dataSpec.position + "-";
            if (dataSpec.length != -1) {
                rangeRequest += dataSpec.position + dataSpec.length - 1;
            }
            message += rangeRequest;
        }
        return message;
    }

    static String millisecondTimeToString(long milliseconds) {
        StringBuilder mFormatBuilder;
        Formatter mFormatter;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        long seconds = milliseconds / 1000;
        long ms = milliseconds % 1000;
        // Java division and remainder keep the sign, so both parts are made positive after writing
        // the minus; e.g. -1500 gives seconds 1, ms 500 and prints "-00:01.500". The Formatter
        // writes into the same builder, so the "-" prefix stays in the result.
        if (milliseconds < 0) {
            mFormatBuilder.append("-");
            seconds = Math.abs(seconds);
            ms = Math.abs(ms);
        }
        long secs = seconds % 60;
        long mins = (seconds / 60) % 60;
        long hours = seconds / 3600;
        // Hours appear only when nonzero: 3723456 ms gives "01:02:03.456", while 62500 ms gives
        // "01:02.500".
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d.%03d", hours, mins, secs, ms).toString();
        } else {
            return mFormatter.format("%02d:%02d.%03d", mins, secs, ms).toString();
        }
    }

    static void append(String key, Object value, StringBuilder builder) {
        // Null values and values whose text is empty are skipped entirely, so no dangling "key:"
        // appears; otherwise " key:value" is added with a leading space.
        String s = value == null ? null : value.toString();
        if (value != null && !s.isEmpty()) {
            builder.append(" ").append(key).append(":").append(s);
        }
    }

    static void append(String value, StringBuilder builder) {
        if (value != null && !value.isEmpty()) {
            builder.append(" ").append(value);
        }
    }

    public static int format2Color(Format format) {
        // Hashing the "WxH@bitrate" text gives the same color for equal formats on every call; the
        // red, green and blue bytes of the hash are kept and alpha is fixed at 128 for half
        // transparency.
        int color = StringUtils.format(Locale.ENGLISH, "%dx%d@%d", format.width, format.height, format.bitrate).hashCode();
        return Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
    }

    static String decoderCountersToString(DecoderCounters counters) {
        // The result is one comma-separated line of labels and counts, with no trailing separator.
        StringBuilder b = new StringBuilder();
        b.append("Init Count ").append(counters.decoderInitCount).append(", ");
        b.append("Release Count ").append(counters.decoderReleaseCount).append(", ");
        b.append("Dropped Out-Buffers ").append(counters.droppedBufferCount).append(", ");
        b.append("Dropped to i-Frames ").append(counters.droppedToKeyframeCount).append(", ");
        b.append("Dropped Max Consecutive Buffer ").append(counters.maxConsecutiveDroppedBufferCount).append(", ");
        b.append("Input Buffer ").append(counters.queuedInputBufferCount).append(", ");
        b.append("Output Buffer ").append(counters.renderedOutputBufferCount).append(", ");
        b.append("Skipped Input Buffer ").append(counters.skippedInputBufferCount).append(", ");
        b.append("Skipped Output Buffer ").append(counters.skippedOutputBufferCount);
        return b.toString();
    }

}
