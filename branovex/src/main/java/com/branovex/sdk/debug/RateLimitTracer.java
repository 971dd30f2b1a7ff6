/*
 * Replays a recorded bandwidth trace onto a RateLimiter by looking up a bitrate every 100 ms.
 * create() parses lines of start time, duration and bitrate and sorts them by end time. getRate()
 * maps elapsed time since start() into the trace, looping back once past the last end, and
 * binary-searches for the matching segment. start() and stop() control the repeating Handler task,
 * using startTime = -1 as the stopped marker that keeps the task from reposting itself.
 */
package com.branovex.sdk.debug;

import android.os.Handler;

import androidx.annotation.OptIn;

import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Clock;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@OptIn(markerClass = UnstableApi.class)
public class RateLimitTracer {
    private static final String TAG = "RateLimitTracer";
    /**
     * Created in the constructor, so the constructing thread must have a Looper; the updater runs
     * on that thread.
     */
    private final Handler handler;
    private final RateLimiter rateLimiter;
    private final List<Trace> traces;
    private Clock clock;
    private long startTime;
    /**
     * Start of the first trace in end-time order; it turns the recorded absolute times into times
     * relative to the trace start.
     */
    private long offsetMs;
    private static final int UPDATE_INTERVAL_MS = 100;

    public RateLimitTracer(RateLimiter rateLimiter, List<Trace> traces) {
        this(rateLimiter, traces, Clock.DEFAULT);
    }

    public RateLimitTracer(RateLimiter rateLimiter, List<Trace> traces, Clock clock) {
        this.rateLimiter = rateLimiter;
        this.traces = traces;
        this.clock = clock;
        this.handler = new Handler();
        // The list must be non-empty, or get(0) throws, and it must be sorted by end time for the
        // binary search in getRate.
        this.offsetMs = traces.get(0).startTimeMs;
    }

    public void start() {
        // Stopping first removes any pending updater, so at most one update loop runs after
        // repeated start() calls.
        stop();

        startTime = clock.elapsedRealtime();
        handler.postDelayed(updater, UPDATE_INTERVAL_MS);
    }

    public void stop() {
        startTime = -1;
        handler.removeCallbacks(updater);
    }

    //Returns relative end time of the trace
    public long getTraceEndTime(Trace trace) {

        return trace.endTimeMs -offsetMs;
    }
    //Returns realtive start time of the trace
    public long getTraceStartTime(Trace trace) {
        return trace.startTimeMs -offsetMs;
    }
    //Returns the time in trace in milliseconds
    public long getTimeInTrace() {
        // Wraps the elapsed time into the trace by keeping only the fractional part of
        // elapsed/duration. For example, 2500 ms elapsed with a 1000 ms duration gives a ratio of
        // 2.5, a fraction of 0.5, and 500 ms.
        long timeInTrace = (clock.elapsedRealtime() - startTime);

        long traceDuration = getTraceDurationMs();

        double ratio = (double) timeInTrace / traceDuration;
        long absRation = (long) ratio;
        ratio = ratio - absRation;

        return (long) (traceDuration *ratio);
    }
    public long getRate() {
        long timeInTrace = clock.elapsedRealtime() - startTime;
        Trace lastTrace = traces.get(traces.size()-1);
        long traceEndTime = getTraceEndTime(lastTrace);
        // Subtracts the relative trace length until the time falls inside the trace; for example,
        // 3500 ms with a 3000 ms end becomes 500 ms.
        while (timeInTrace >traceEndTime) {
            timeInTrace = timeInTrace -traceEndTime;
        }
        Trace searchFor = new Trace(timeInTrace + offsetMs, timeInTrace + offsetMs, -1);
        // The search key carries only an end time, matching the comparator. A miss yields the
        // insertion point, the first segment ending after the time. An exact hit moves on to the
        // next segment. For segments ending at 1000 and 3000, times 1500 and 1000 both select the
        // second one.
        int idx = Collections.binarySearch(traces, searchFor, traceComparator);
        if (idx<0) {
            idx =Math.abs(idx)-1;
        }else {
            idx+=1;
        }
        // An index past the end wraps to the first segment.
        if (idx>=traces.size()) {
            idx= 0;
        }else if (idx<0) {
            idx = 0;
        }
        return traces.get(idx).bitrate;
    }

    private static List<Trace> read(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        ArrayList<Trace> traces = new ArrayList<>();
        while ((line = br.readLine()) != null) {
            // Each line needs three whole numbers separated by single whitespace characters; a
            // blank field or a short line throws instead of being skipped.
            String[] elements = line.split("\\s");
            long startTime = Long.parseLong(elements[0]);
            long duration = Long.parseLong(elements[1]);
            long bitrate = Long.parseLong(elements[2]);
            long endTime = startTime + duration;
            Trace trace = new Trace(startTime, endTime, bitrate);
            traces.add(trace);
        }

        // Sorting by end time sets up the binary search and makes the last element the one that
        // ends latest.
        Collections.sort(traces, traceComparator);

        return traces;
    }

    /**
     * Compares end times only, so segments with equal ends count as equal for both sorting and
     * searching.
     */
    private static final Comparator<Trace> traceComparator = new Comparator<Trace>() {
        @Override
        public int compare(Trace o1, Trace o2) {
            return Long.compare(o1.endTimeMs, o2.endTimeMs);
        }
    };


    public static RateLimitTracer create(RateLimiter rateLimiter, InputStream inputStream) throws IOException {
        List<Trace> traces = read(inputStream);
        return new RateLimitTracer(rateLimiter, traces);
    }

    public List<Trace> getTraces() {
        return Collections.unmodifiableList(traces);
    }

    public long getTraceDurationMs() {
        if (traces == null || traces.size() == 0) {
            return 0;
        }
        return getTraceEndTime(traces.get(traces.size()-1));
    }

    public long getMinBitrate() {
        if (traces == null || traces.size() == 0) {
            return 0;
        }
        long min = Long.MAX_VALUE;
        for (Trace trace : traces) {
            min = Math.min(min, trace.bitrate);
        }
        return min;
    }
    public long getMaxBitrate() {
        if (traces == null || traces.size() == 0) {
            return 0;
        }
        long max = Long.MIN_VALUE;
        for (Trace trace : traces) {
            max = Math.max(max, trace.bitrate);
        }
        return max;
    }
    public long getAvgBitrate() {
        if (traces == null || traces.size() == 0) {
            return 0;
        }

        long avg = 0;
        for (Trace trace : traces) {
            avg += trace.bitrate;
        }
        // Integer division truncates; bitrates 1000 and 2001 average to 1500.
        return avg / traces.size();
    }

    private Runnable updater=new Runnable() {
        @Override
        public void run() {

            long bitrate = getRate();
            Log.d("RateLimitTracer", "Setting tracer rate limit "+ StringUtils.stringForBitrate(bitrate));
            // Every tick pushes the current trace bitrate into the limiter, even when it has not
            // changed.
            rateLimiter.setLimit(bitrate);

            // Reposts only while running; stop() sets startTime to -1, so a tick already in
            // progress does not reschedule itself.
            if(startTime>=0){
                handler.postDelayed(this,UPDATE_INTERVAL_MS);
            }
        }
    };

    public static class Trace {
        public final long startTimeMs;
        public final long endTimeMs;
        public final long bitrate;

        Trace(long startTimeMs, long endTimeMs, long bitrate) {
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.bitrate = bitrate;
        }
    }

}
