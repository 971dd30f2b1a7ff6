/*
 * Stand-in for the native common ABR library's algorithm (com.branovex.abr.gen, built from native
 * code that is not available here): a small working replacement for its "NBA" algorithm.
 *
 * evaluate picks the highest quality whose bitrate, times the playback speed, fits the usable
 * bandwidth: the meter's estimate reduced by penalties for aborted downloads and for a buffer
 * that keeps shrinking, which wear off again by their recovery rates. It moves up only once the
 * buffer holds minDurationQualityIncreaseMs and down only while the buffer is below
 * maxDurationQualityDecreaseMs. abortDownload proposes a lower quality when the running download
 * would, at its observed throughput, take longer than the buffer beyond the safe size lasts.
 * The reason of a change is left in the State's trigger reason ("bandwidth", "buffer", "abort").
 */
package com.branovex.abr.gen;

import java.util.List;

public class CommonAbr {

    private static final String ALGORITHM_NBA = "NBA";

    private double minDurationQualityIncreaseMs = 10_000;
    private double maxDurationQualityDecreaseMs = 25_000;
    private double abortedDownloadPenalty = 0.2;
    private double abortedDownloadRecovery = 0.05;
    private double bufferDegradationPenalty = 0.2;
    private double bufferDegradationRecovery = 0.05;
    private double bufferDegradationSampleSize = 3;
    private double bandwidthFractionWhenBelowMinDuration = 1.0;
    private boolean permitMultipleAborts;

    private boolean created;
    /** Share of the estimate taken away by penalties, 0 to 0.9. */
    private double penalty;
    private int degradationSamples;

    /**
     * Sets up the named algorithm with the given settings.
     *
     * @return false if the algorithm is not known.
     */
    public boolean create(String algorithm, Configuration configuration) {
        if (!ALGORITHM_NBA.equals(algorithm)) {
            return false;
        }
        minDurationQualityIncreaseMs = configuration.getDouble("minDurationQualityIncreaseMs", minDurationQualityIncreaseMs);
        maxDurationQualityDecreaseMs = configuration.getDouble("maxDurationQualityDecreaseMs", maxDurationQualityDecreaseMs);
        abortedDownloadPenalty = configuration.getDouble("abortedDownloadPenalty", abortedDownloadPenalty);
        abortedDownloadRecovery = configuration.getDouble("abortedDownloadRecovery", abortedDownloadRecovery);
        bufferDegradationPenalty = configuration.getDouble("bufferDegradationPenalty", bufferDegradationPenalty);
        bufferDegradationRecovery = configuration.getDouble("bufferDegradationRecovery", bufferDegradationRecovery);
        bufferDegradationSampleSize = configuration.getDouble("bufferDegradationSampleSize", bufferDegradationSampleSize);
        bandwidthFractionWhenBelowMinDuration = configuration.getDouble("bandwidthFractionWhenBelowMinDuration", bandwidthFractionWhenBelowMinDuration);
        permitMultipleAborts = configuration.getBoolean("permitMultipleAborts", permitMultipleAborts);
        created = true;
        return true;
    }

    /**
     * @return The index of the quality to play, 0 being the lowest.
     */
    public synchronized long evaluate(State state, BandwidthMeter bandwidthMeter) {
        List<Format> formats = state.getFormats();
        int current = clamp(state.getCurrentBitrateIdx(), formats.size());
        state.setTriggerReason(null);
        if (!created || formats.isEmpty()) {
            return current;
        }
        state.setEvaluationCounter(state.getEvaluationCounter() + 1);
        updatePenalty(state);

        BitrateInfo info = bandwidthMeter.getEstimateBitrateInfo();
        double usable = info.getBitrate() * (1 - penalty);
        long bufferMs = state.getCurrentBufferSizeMs();
        if (bufferMs < minDurationQualityIncreaseMs) {
            usable *= bandwidthFractionWhenBelowMinDuration;
        }
        int ideal = highestFitting(formats, usable, state.getPlaybackSpeed());

        if (ideal > current && bufferMs < minDurationQualityIncreaseMs && !info.getIsDefault()) {
            // not enough buffer yet to risk a higher quality
            return current;
        }
        if (ideal < current && bufferMs >= maxDurationQualityDecreaseMs) {
            // the buffer is large enough to ride out a slower network
            return current;
        }
        if (ideal != current) {
            state.setTriggerReason(penalty > 0 && ideal < current ? "buffer" : "bandwidth");
        }
        return ideal;
    }

    /**
     * Decides whether the download running for the current quality should be given up.
     *
     * @return The quality to switch to, or the current one to carry on.
     */
    public synchronized long abortDownload(State state, BandwidthMeter bandwidthMeter,
                                           long totalBytes, long bytesLoaded, long elapsedMs) {
        List<Format> formats = state.getFormats();
        int current = clamp(state.getCurrentBitrateIdx(), formats.size());
        state.setTriggerReason(null);
        if (!created || current <= 0 || totalBytes <= 0 || bytesLoaded <= 0 || elapsedMs <= 0
                || bytesLoaded >= totalBytes) {
            return current;
        }
        if (!permitMultipleAborts && state.getAbortedDownloadCount() > 0) {
            return current;
        }
        double throughputBps = bytesLoaded * 8000d / elapsedMs;
        double remainingMs = (totalBytes - bytesLoaded) * 8000d / throughputBps;
        double bufferLeftMs = state.getCurrentBufferSizeMs() - state.getSafeBufferSizeMs();
        if (remainingMs * state.getDownloadTimeFactor() <= bufferLeftMs) {
            return current;
        }
        int target = Math.min(current - 1, highestFitting(formats, throughputBps, state.getPlaybackSpeed()));
        state.setAbortedDownloadCount(state.getAbortedDownloadCount() + 1);
        penalty = Math.min(0.9, penalty + abortedDownloadPenalty);
        state.setTriggerReason("abort");
        return target;
    }

    private void updatePenalty(State state) {
        boolean shrinking = state.getIsPlaying() && !state.getIsSeeking()
                && state.getCurrentBufferSizeMs() < state.getLastBufferSizeMs();
        if (shrinking) {
            degradationSamples++;
            if (degradationSamples >= bufferDegradationSampleSize) {
                penalty = Math.min(0.9, penalty + bufferDegradationPenalty);
                degradationSamples = 0;
            }
        } else {
            degradationSamples = 0;
            double recovery = state.getAbortedDownloadCount() > 0 ? abortedDownloadRecovery : bufferDegradationRecovery;
            penalty = Math.max(0, penalty - recovery);
        }
    }

    private static int highestFitting(List<Format> formats, double bandwidthBps, float speed) {
        double factor = speed > 0 ? speed : 1;
        int best = 0;
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).getBitrate() * factor <= bandwidthBps) {
                best = i;
            }
        }
        return best;
    }

    private static int clamp(int index, int size) {
        if (size == 0) {
            return 0;
        }
        return Math.max(0, Math.min(size - 1, index));
    }
}
