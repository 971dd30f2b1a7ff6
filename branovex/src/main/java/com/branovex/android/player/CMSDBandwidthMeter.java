/*
 * Base of the player's bandwidth meters that can take the throughput the CDN reports into
 * account. With CMSD (CTA-5006 Common Media Server Data) on, every completed segment load of the
 * controller is checked for a CMSD-Dynamic response header; the estimated throughput (etp, in
 * kbit/s) of its last entry caps the meter's own estimate, so the player does not pick a quality
 * the delivery path cannot sustain. The meter listens to the controller only while it is in use:
 * from keep() until dispose().
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.utils.Disposable;

import java.util.List;
import java.util.Map;

/**
 * A {@link BandwidthMeter} whose estimate may be capped by CMSD throughput reports.
 */
abstract class CMSDBandwidthMeter implements BandwidthMeter, Disposable {

    static final String CMSD_DYNAMIC_HEADER = "CMSD-Dynamic";

    @Nullable
    private final PlayerController playerController;
    private final boolean useCMSD;
    /**
     * The last reported CMSD throughput in bits per second, 0 when none.
     */
    private volatile long cmsdEstimateBps;
    private boolean listening;

    private final StreamingEventListener cmsdListener = new AbstractStreamingEventListener() {
        @Override
        public void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason,
                                    @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                                    long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                                    int bytesTransferredStart, int bytesTransferredEnd,
                                    Map<String, List<String>> responseHeaders) {
            final long etp = parseEstimatedThroughputBps(responseHeaders);
            if (etp > 0) {
                cmsdEstimateBps = etp;
            }
        }
    };

    /**
     * @param playerController the controller whose loads carry the CMSD headers; may be null.
     * @param useCMSD          whether CMSD reports cap the estimate.
     */
    protected CMSDBandwidthMeter(@Nullable PlayerController playerController, boolean useCMSD) {
        this.playerController = playerController;
        this.useCMSD = useCMSD;
    }

    /**
     * The meter's own estimate in bits per second.
     */
    protected abstract long getBitrateEstimateInternal();

    /**
     * The meter's own estimate, capped by the last CMSD throughput report when CMSD is used.
     */
    @Override
    public long getBitrateEstimate() {
        final long estimate = getBitrateEstimateInternal();
        final long cmsd = cmsdEstimateBps;
        if (useCMSD && cmsd > 0) {
            return estimate > 0 ? Math.min(estimate, cmsd) : cmsd;
        }
        return estimate;
    }

    /**
     * Forgets the CMSD report.
     */
    @Override
    public void resetEstimation() {
        cmsdEstimateBps = 0;
    }

    /**
     * Starts listening to the controller's loads when CMSD is used.
     */
    @Override
    public synchronized void keep() {
        if (useCMSD && playerController != null && !listening) {
            playerController.addStreamingEventListener(cmsdListener);
            listening = true;
        }
    }

    /**
     * Stops listening to the controller's loads.
     */
    @Override
    public synchronized void dispose() {
        if (listening && playerController != null) {
            playerController.removeStreamingEventListener(cmsdListener);
        }
        listening = false;
    }

    /**
     * The etp of the last entry of the CMSD-Dynamic header that has one, in bits per second, or 0.
     * Example: {@code "cdn1";etp=5000, "edge";etp=3000;rtt=20} gives 3,000,000.
     */
    static long parseEstimatedThroughputBps(@Nullable Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }
        long result = 0;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !CMSD_DYNAMIC_HEADER.equalsIgnoreCase(header.getKey()) || header.getValue() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                if (value == null) {
                    continue;
                }
                for (String entry : value.split(",")) {
                    for (String param : entry.split(";")) {
                        final String p = param.trim();
                        if (p.startsWith("etp=")) {
                            try {
                                result = Long.parseLong(p.substring(4).trim()) * 1000L;
                            } catch (NumberFormatException e) {
                                // not a number, ignored
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
