/*
 * Stand-in for the native common ABR library's bandwidth meter (com.branovex.abr.gen, built
 * from native code that is not available here): a small working replacement. It is told about
 * finished transfers and estimates the bandwidth as a weighted moving average of their throughput;
 * until the first sample it reports the default estimate it was made with.
 */
package com.branovex.abr.gen;

public class BandwidthMeter {

    /** Weight of a new sample in the moving average. */
    private static final double SAMPLE_WEIGHT = 0.3;

    private final long defaultBitrateEstimate;
    private double estimate = -1;

    public BandwidthMeter(long defaultBitrateEstimate) {
        this.defaultBitrateEstimate = defaultBitrateEstimate;
    }

    /**
     * Adds a transfer of {@code bytes} that took {@code durationMs}; empty or instant transfers are
     * ignored.
     */
    public synchronized void addSample(long bytes, long durationMs) {
        if (bytes <= 0 || durationMs <= 0) {
            return;
        }
        double bps = bytes * 8000d / durationMs;
        estimate = estimate < 0 ? bps : estimate + SAMPLE_WEIGHT * (bps - estimate);
    }

    public synchronized BitrateInfo getEstimateBitrateInfo() {
        return estimate < 0
                ? new BitrateInfo(defaultBitrateEstimate, true)
                : new BitrateInfo((long) estimate, false);
    }
}
