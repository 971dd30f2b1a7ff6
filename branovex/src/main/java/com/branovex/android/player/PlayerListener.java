/*
 * Callback contract for player events covering errors, state and timing changes, video geometry,
 * display and key status. An implementer must supply every method, because none has a default
 * body.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;

import java.util.List;

/**
 * Receives the various events passed by the player.
 */
public interface PlayerListener {

    void onFatalErrorOccurred(@NonNull BranovexPlayerException ex);

    void onError(@NonNull BranovexPlayerException ex);

    void onStateChanged(@NonNull PlayerController.State state);

    void onSeekTo(long position);

    void onVideoSizeChanged(int width, int height, float aspectRatio);

    void onSeekRangeChanged(long startMs, long endMs);

    void onPlaybackPositionChanged(long position);

    void onDisplayChanged(DisplayInfo displayInfo, boolean force);

    void onDurationChanged(long durationMs);
    
    void onSpeedChanged(float speed);

    void onPlayerModelChanged();

    /**
     * The key status list is declared non-null, so listeners need no null check.
     */
    void onVideoKeyStatusChanged(@NonNull List<VideoTrackQuality> keyStatuses);

    void onFullyBuffered();
}
