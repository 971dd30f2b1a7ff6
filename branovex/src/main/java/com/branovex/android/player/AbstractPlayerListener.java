/*
 * PlayerListener with empty bodies for every callback, so that a listener overrides only the
 * events it cares about.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;

import java.util.List;

/**
 * Adapter for {@link PlayerListener}: every method does nothing.
 */
public abstract class AbstractPlayerListener implements PlayerListener {

    /**
     * Both error callbacks do nothing here and neither forwards to the other, so a subclass that
     * must see every failure overrides onFatalErrorOccurred and onError alike.
     */
    @Override
    public void onFatalErrorOccurred(@NonNull BranovexPlayerException ex) {
    }

    @Override
    public void onError(@NonNull BranovexPlayerException ex) {
    }

    /**
     * Without an override state changes are dropped; no other callback here reports the
     * PlayerController.State.
     */
    @Override
    public void onStateChanged(@NonNull PlayerController.State state) {
    }

    @Override
    public void onSeekTo(long position) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float aspectRatio) {
    }

    @Override
    public void onSeekRangeChanged(long startMs, long endMs) {
    }

    @Override
    public void onPlaybackPositionChanged(long position) {
    }

    @Override
    public void onDisplayChanged(DisplayInfo displayInfo, boolean force) {
    }

    @Override
    public void onDurationChanged(long durationMs) {
    }

    @Override
    public void onSpeedChanged(float speed) {
    }

    @Override
    public void onPlayerModelChanged() {
    }

    @Override
    public void onVideoKeyStatusChanged(@NonNull List<VideoTrackQuality> keyStatuses) {
    }

    /**
     * Like every method here it has no body to call through to, so an override needs no super
     * call.
     */
    @Override
    public void onFullyBuffered() {
    }
}
