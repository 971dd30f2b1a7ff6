/*
 * The bandwidth meter of the common ABR algorithm. Every network transfer reported to it (it is
 * the transfer listener of the player's data sources) gives, once it ends and if it moved at least
 * minSampledBytes, a throughput sample weighted by the square root of its size; the estimate is
 * the configured percentile of the samples in a sliding window of at most percentileWeight total
 * weight, and the default estimate until the first sample. The ABR works with estimateFraction of
 * it. The same samples feed the common ABR library's own meter. While a transfer runs, its
 * progress is passed to the download progress listener each time bytesThreshold bytes or
 * timeThresholdMs have passed, so the ABR can abort a download that will come too late. Event
 * listeners receive each sample.
 */
package com.branovex.android.player;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.abr.gen.BitrateInfo;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bandwidth meter for the common ABR.
 */
public class BranovexBandwidthMeter extends CMSDBandwidthMeter implements TransferListener {

    /**
     * Told about the progress of a running download.
     */
    public abstract static class DownloadProgressListener {
        /**
         * @param downloadTimeMs time since the download started.
         * @param bytesRead      bytes read so far.
         * @param bytesTotal     size of the download, or -1 when unknown.
         */
        public abstract void onDownloadProgress(long downloadTimeMs, long bytesRead, long bytesTotal);
    }

    private static final class Transfer {
        final long startMs;
        final long length;
        long bytes;
        long lastReportMs;
        long lastReportBytes;

        Transfer(long startMs, long length) {
            this.startMs = startMs;
            this.length = length;
            this.lastReportMs = startMs;
        }
    }

    private static final class Sample {
        final double weight;
        final double bps;

        Sample(double weight, double bps) {
            this.weight = weight;
            this.bps = bps;
        }
    }

    private final long defaultBitrateEstimate;
    private final float estimateFraction;
    private final int percentileWeight;
    private final float percentile;
    private final long bytesThreshold;
    private final long timeThresholdMs;
    private final long minSampledBytes;
    @Nullable
    private final DownloadProgressListener downloadProgressListener;
    private final EventListener.EventDispatcher eventDispatcher = new EventListener.EventDispatcher();
    private final Map<DataSource, Transfer> transfers = new IdentityHashMap<>();
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private double totalWeight;
    private long estimateBps;
    private long lastSegmentDownloadMs;
    @NonNull
    private com.branovex.abr.gen.BandwidthMeter commonMeter;

    private BranovexBandwidthMeter(@NonNull Builder builder) {
        super(builder.playerController, builder.useCMSD);
        this.defaultBitrateEstimate = builder.defaultBitrateEstimate;
        this.estimateFraction = builder.estimateFraction;
        this.percentileWeight = builder.percentileWeight;
        this.percentile = builder.percentile;
        this.bytesThreshold = builder.bytesThreshold;
        this.timeThresholdMs = builder.timeThresholdMs;
        this.minSampledBytes = builder.minSampledBytes;
        this.downloadProgressListener = builder.downloadProgressListener;
        this.estimateBps = defaultBitrateEstimate;
        this.commonMeter = new com.branovex.abr.gen.BandwidthMeter(defaultBitrateEstimate);
    }

    /**
     * The meter of the common ABR library, fed with the same samples.
     */
    @NonNull
    public synchronized com.branovex.abr.gen.BandwidthMeter getCommonABRBandwidthMeter() {
        return commonMeter;
    }

    /**
     * The common ABR library's estimate, and whether it is still the default one.
     */
    @NonNull
    public synchronized BitrateInfo getEstimateBitrateInfo() {
        return commonMeter.getEstimateBitrateInfo();
    }

    /**
     * The measured estimate in bits per second, before estimateFraction is applied.
     */
    public synchronized long getEstimateBps() {
        return estimateBps;
    }

    /**
     * How long the last finished download took, 0 before any.
     */
    public synchronized long getLastSegmentDownloadMs() {
        return lastSegmentDownloadMs;
    }

    @Override
    protected synchronized long getBitrateEstimateInternal() {
        return (long) (estimateBps * estimateFraction);
    }

    @NonNull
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

    /**
     * Back to the default estimate, without samples.
     */
    @Override
    public void resetEstimation() {
        super.resetEstimation();
        synchronized (this) {
            samples.clear();
            totalWeight = 0;
            estimateBps = defaultBitrateEstimate;
            commonMeter = new com.branovex.abr.gen.BandwidthMeter(defaultBitrateEstimate);
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (isNetwork) {
            transfers.put(source, new Transfer(SystemClock.elapsedRealtime(), dataSpec.length));
        }
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        long elapsedMs;
        long bytes;
        long length;
        synchronized (this) {
            final Transfer transfer = transfers.get(source);
            if (transfer == null) {
                return;
            }
            transfer.bytes += bytesTransferred;
            final long nowMs = SystemClock.elapsedRealtime();
            if (transfer.bytes - transfer.lastReportBytes < bytesThreshold && nowMs - transfer.lastReportMs < timeThresholdMs) {
                return;
            }
            transfer.lastReportBytes = transfer.bytes;
            transfer.lastReportMs = nowMs;
            elapsedMs = nowMs - transfer.startMs;
            bytes = transfer.bytes;
            length = transfer.length;
        }
        if (downloadProgressListener != null) {
            downloadProgressListener.onDownloadProgress(elapsedMs, bytes, length);
        }
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        final long elapsedMs;
        final long bytes;
        final long estimate;
        synchronized (this) {
            final Transfer transfer = transfers.remove(source);
            if (transfer == null) {
                return;
            }
            elapsedMs = SystemClock.elapsedRealtime() - transfer.startMs;
            bytes = transfer.bytes;
            lastSegmentDownloadMs = elapsedMs;
            if (bytes < minSampledBytes || bytes <= 0 || elapsedMs <= 0) {
                return;
            }
            addSample(bytes, elapsedMs);
            commonMeter.addSample(bytes, elapsedMs);
            estimate = estimateBps;
        }
        eventDispatcher.bandwidthSample((int) Math.min(Integer.MAX_VALUE, elapsedMs), bytes, estimate);
    }

    private void addSample(long bytes, long elapsedMs) {
        final double weight = Math.sqrt(bytes);
        samples.addLast(new Sample(weight, bytes * 8000d / elapsedMs));
        totalWeight += weight;
        while (totalWeight > percentileWeight && samples.size() > 1) {
            totalWeight -= samples.removeFirst().weight;
        }
        final List<Sample> sorted = new ArrayList<>(samples);
        Collections.sort(sorted, (a, b) -> Double.compare(a.bps, b.bps));
        final double target = totalWeight * percentile;
        double accumulated = 0;
        for (Sample sample : sorted) {
            accumulated += sample.weight;
            if (accumulated >= target) {
                estimateBps = (long) sample.bps;
                return;
            }
        }
        estimateBps = (long) sorted.get(sorted.size() - 1).bps;
    }

    /**
     * Builds a meter; unset values take the defaults of AbrConfiguration.
     */
    public static final class Builder {
        private long defaultBitrateEstimate = 800_000;
        private float estimateFraction = 0.75f;
        private int percentileWeight = 2000;
        private float percentile = 0.5f;
        private long bytesThreshold = 512 * 1024;
        private long timeThresholdMs = 2000;
        private long minSampledBytes = 128 * 1024;
        @Nullable
        private PlayerController playerController;
        @Nullable
        private DownloadProgressListener downloadProgressListener;
        private boolean useCMSD;

        public Builder() {
        }

        @NonNull
        public Builder setDefaultBitrateEstimate(long defaultBitrateEstimate) {
            this.defaultBitrateEstimate = defaultBitrateEstimate;
            return this;
        }

        @NonNull
        public Builder setEstimateFraction(float estimateFraction) {
            this.estimateFraction = estimateFraction;
            return this;
        }

        @NonNull
        public Builder setPercentileWeight(int percentileWeight) {
            this.percentileWeight = percentileWeight;
            return this;
        }

        @NonNull
        public Builder setPercentile(float percentile) {
            this.percentile = percentile;
            return this;
        }

        @NonNull
        public Builder setBytesThreshold(long bytesThreshold) {
            this.bytesThreshold = bytesThreshold;
            return this;
        }

        @NonNull
        public Builder setTimeThresholdMs(long timeThresholdMs) {
            this.timeThresholdMs = timeThresholdMs;
            return this;
        }

        @NonNull
        public Builder setMinSampledBytes(long minSampledBytes) {
            this.minSampledBytes = minSampledBytes;
            return this;
        }

        @NonNull
        public Builder setPlayerController(@Nullable PlayerController playerController) {
            this.playerController = playerController;
            return this;
        }

        @NonNull
        public Builder setDownloadProgressListener(@Nullable DownloadProgressListener downloadProgressListener) {
            this.downloadProgressListener = downloadProgressListener;
            return this;
        }

        @NonNull
        public Builder useCMSD(boolean useCMSD) {
            this.useCMSD = useCMSD;
            return this;
        }

        @NonNull
        public BranovexBandwidthMeter build() {
            return new BranovexBandwidthMeter(this);
        }
    }
}
