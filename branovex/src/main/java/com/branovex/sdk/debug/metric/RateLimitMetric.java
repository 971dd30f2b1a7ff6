/*
 * Plots the current limit of the rate limiter, divided by 1,000,000, about every 100 ms. The
 * limiter is looked up through the DebugPlugin that PlayerSDK returns at register time; when
 * neither plugin nor limiter is found, no polling starts. Each run reschedules itself, and
 * unregister removes the pending run to stop the loop.
 */
package com.branovex.sdk.debug.metric;

import android.os.Handler;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.sdk.debug.DebugPlugin;
import com.branovex.sdk.debug.RateLimiter;
import com.github.mikephil.charting.components.YAxis;

public class RateLimitMetric extends Metric {

    private Handler handler = new Handler();
    private long pollInterval = 100;

    private RateLimiter rateLimiter;

    public RateLimitMetric(@ColorInt int color, YAxis.AxisDependency axisDependency) {
        super(color, axisDependency);
    }

    @Override
    protected void register(@NonNull PlayerController playerController) {
        DebugPlugin plugin = PlayerSDK.getPlugin(DebugPlugin.class);
        if (plugin != null) {
            rateLimiter = plugin.getRateLimiter();
        }
        if (rateLimiter != null && pollInterval != -1) {
            handler.postDelayed(pollRunnable, pollInterval);
        }
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    protected String getLabel() {
        return "Rate Limit";
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // With no limiter the run neither plots nor reschedules, which ends the loop.
            if (rateLimiter != null) {
                // Get the current limit and plot it
                addTimedDataPoint(rateLimiter.getLimit() / 1000000.0f);

                // Schedule a new poll
                handler.postDelayed(pollRunnable, pollInterval);
            }
        }
    };

}
