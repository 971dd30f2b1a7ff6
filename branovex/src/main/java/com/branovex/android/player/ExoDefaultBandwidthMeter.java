/*
 * Bandwidth meter that hands bitrate estimates, the transfer listener and event listeners to a
 * wrapped DefaultBandwidthMeter, while extending CMSDBandwidthMeter.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.media3.exoplayer.upstream.DefaultBandwidthMeter;

class ExoDefaultBandwidthMeter extends CMSDBandwidthMeter {
    @NonNull
    private final DefaultBandwidthMeter defaultBandwidthMeter;

    ExoDefaultBandwidthMeter(@NonNull final DefaultBandwidthMeter defaultBandwidthMeter, @Nullable final PlayerController playerController, boolean useCMSD) {
        super(playerController, useCMSD);
        this.defaultBandwidthMeter = defaultBandwidthMeter;
    }

    /**
     * Resets the base class state first, then the wrapped meter's estimate.
     */
    @Override
    public void resetEstimation() {
        super.resetEstimation();
        defaultBandwidthMeter.resetEstimation();
    }

    @Override
    @Nullable
    public TransferListener getTransferListener() {
        return defaultBandwidthMeter.getTransferListener();
    }

    /**
     * The base class obtains its raw estimate here, taken from the wrapped meter.
     */
    @Override
    protected long getBitrateEstimateInternal() {
        return defaultBandwidthMeter.getBitrateEstimate();
    }

    @Override
    public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        defaultBandwidthMeter.addEventListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        defaultBandwidthMeter.removeEventListener(eventListener);
    }

    /**
     * Disposes the base class first, then resets the wrapped meter.
     */
    @Override
    public void dispose() {
        super.dispose();
        defaultBandwidthMeter.reset();
    }
}
