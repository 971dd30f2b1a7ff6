/*
 * Plots the bitrate of each video quality the track selection picks, divided by a million, as a
 * step-like series. Unlike PlayingQualityMetric, which follows the format that reaches the
 * renderer, this follows the selection as it is made, so the chart shows the gap between the two.
 */
package com.branovex.sdk.debug.metric;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackSelectionListener;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.github.mikephil.charting.components.YAxis;

/**
 * This metric shows the bitrate of the currently selected quality.
 */
public class SelectedQualityMetric extends Metric {

    private final TrackSelectionListener trackSelectionListener = new TrackSelectionListener() {
        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality quality, int trackSelectionReason,
                                                   @Nullable String switchDescription, long bufferedDurationUs, long bitrateEstimate) {
            if (quality.getBitrate() >= 0) {
                addTimedDataPoint(quality.getBitrate() / 1_000_000.0f);
            }
        }

        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack videoTrack) {
        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack audioTrack) {
        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack subtitleTrack) {
        }
    };

    public SelectedQualityMetric(int color, @NonNull YAxis.AxisDependency axisDependency) {
        super(color, axisDependency);
        dataSet.setDrawHighlightIndicators(false);
    }

    @Override
    protected void register(@NonNull PlayerController playerController) {
        playerController.addTrackSelectionListener(trackSelectionListener);
    }

    @Override
    protected void unregister(@NonNull PlayerController playerController) {
        playerController.removeTrackSelectionListener(trackSelectionListener);
    }

    @Override
    protected String getLabel() {
        return "Selected quality";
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
}
