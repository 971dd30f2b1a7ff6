/*
 * Plots the bitrate of each video format the player switches to, divided by a million, as a
 * step-like series. register attaches a format-change listener and unregister removes it. Only
 * video format changes produce points.
 */
package com.branovex.sdk.debug.metric;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.UnstableApi;
import com.github.mikephil.charting.components.YAxis;

/**
 * This metric shows the bitrate of the currently playing quality.
 */
public class PlayingQualityMetric extends Metric {

    public PlayingQualityMetric(int color,
                           @NonNull YAxis.AxisDependency axisDependency) {
        super(color, axisDependency);
        // Turns off the highlight indicator lines on this series' chart data set.
        dataSet.setDrawHighlightIndicators(false);
    }

    private FormatChangeListener formatChangeListener;

    @Override
    protected void register(@NonNull PlayerController playerController) {
        // The inner class is named StreamingEventListener but implements FormatChangeListener, so
        // it is attached through addFormatChangeListener.
        formatChangeListener = new StreamingEventListener();
        playerController.addFormatChangeListener(formatChangeListener);
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        playerController.removeFormatChangeListener(formatChangeListener);
        formatChangeListener = null;
    }

    @Override
    protected String getLabel() {
        return "Playing quality";
    }

    @Override
    protected boolean extendToRightEdge() {
        return true;
    }

    @Override
    protected boolean keepLastDroppedValue() {
        return true;
    }

    @Override
    protected boolean replicateLastValue() {
        return true;
    }

    @OptIn(markerClass = UnstableApi.class)
    private final class StreamingEventListener implements FormatChangeListener {
        @Override
        public void onVideoFormatChange(@NonNull Format videoFormat, int reason, long mediaTimeMs, @Nullable VideoTrackQuality videoTrackQuality) {
           // Negative bitrates are skipped, so a format without a known bitrate adds no point; a
           // bitrate of 4,000,000 becomes 4.0.
           if(videoFormat.bitrate >= 0 ) {
                addTimedDataPoint(videoFormat.bitrate / 1_000_000.0f);
            }
        }

        /**
         * Audio and subtitle changes record nothing, so this series follows only video.
         */
        @Override
        public void onAudioFormatChange(@NonNull Format audioFormat, int reason, long mediaTimeMs) {

        }

        @Override
        public void onSubtitleFormatChange(@NonNull Format subtitleFormat, int reason, long mediaTimeMs) {

        }
    }
}
