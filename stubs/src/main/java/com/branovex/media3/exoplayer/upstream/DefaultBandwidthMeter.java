/* Stand-in for the media3 fork's DefaultBandwidthMeter (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Estimates bandwidth from network transfers: each finished transfer gives a sample
 * (bits / elapsed time) weighted by the square root of its bytes; the estimate is the weighted
 * median of the samples in a window of limited total weight.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
    public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;

    /** Builds meters. */
    public static final class Builder {
        private int slidingWindowMaxWeight = DEFAULT_SLIDING_WINDOW_MAX_WEIGHT;
        private long initialBitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;

        /**
         * The context is ignored: media3's builder uses it to pick an initial estimate for the
         * network type and country, while here the estimate starts at the fixed 1,000,000 default
         * unless set.
         */
        public Builder(Context context) {
        }

        public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
            this.slidingWindowMaxWeight = slidingWindowMaxWeight;
            return this;
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate, slidingWindowMaxWeight);
        }
    }

    private static final class Sample {
        final int weight;
        final float value;

        Sample(int weight, float value) {
            this.weight = weight;
            this.value = value;
        }
    }

    private final EventListener.EventDispatcher eventDispatcher = new EventListener.EventDispatcher();
    private final long initialBitrateEstimate;
    private final int maxWeight;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private int totalWeight;
    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytesTransferred;
    private long bitrateEstimate;

    private DefaultBandwidthMeter(long initialBitrateEstimate, int maxWeight) {
        this.initialBitrateEstimate = initialBitrateEstimate;
        this.maxWeight = maxWeight;
        this.bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    /** Forgets the samples; the estimate goes back to the initial one. */
    @Override
    public synchronized void resetEstimation() {
        samples.clear();
        totalWeight = 0;
        bitrateEstimate = initialBitrateEstimate;
    }

    /** Forgets samples and running transfers. */
    public synchronized void reset() {
        resetEstimation();
        streamCount = 0;
        sampleBytesTransferred = 0;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        if (streamCount++ == 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (isNetwork) {
            sampleBytesTransferred += bytesTransferred;
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // media3 asserts that a transfer is running at this point; this stub just returns when
        // none is counted.
        if (!isNetwork || streamCount == 0) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        int elapsedMs = (int) (nowMs - sampleStartTimeMs);
        if (elapsedMs > 0 && sampleBytesTransferred > 0) {
            float bitsPerSecond = sampleBytesTransferred * 8000f / elapsedMs;
            addSample((int) Math.sqrt(sampleBytesTransferred), bitsPerSecond);
            // The estimate moves from the first sample on, whereas media3 keeps the initial
            // estimate until enough time or bytes have been sampled.
            bitrateEstimate = (long) weightedMedian();
            eventDispatcher.bandwidthSample(elapsedMs, sampleBytesTransferred, bitrateEstimate);
            sampleStartTimeMs = nowMs;
            sampleBytesTransferred = 0;
        }
        streamCount--;
    }

    private void addSample(int weight, float value) {
        samples.addLast(new Sample(Math.max(1, weight), value));
        totalWeight += Math.max(1, weight);
        // Whole oldest samples are dropped, where media3 trims only the excess weight off the
        // oldest one.
        while (totalWeight > maxWeight && samples.size() > 1) {
            totalWeight -= samples.removeFirst().weight;
        }
    }

    private float weightedMedian() {
        List<Sample> sorted = new ArrayList<>(samples);
        sorted.sort((a, b) -> Float.compare(a.value, b.value));
        int half = totalWeight / 2;
        int acc = 0;
        for (Sample s : sorted) {
            acc += s.weight;
            if (acc >= half) {
                return s.value;
            }
        }
        return sorted.isEmpty() ? initialBitrateEstimate : sorted.get(sorted.size() - 1).value;
    }
}
