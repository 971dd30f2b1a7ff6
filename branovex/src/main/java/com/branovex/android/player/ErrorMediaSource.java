/*
 * Media source that never produces a timeline or media; it holds one IOException and throws it
 * both when the player checks for source refresh errors and when its single period is asked for
 * prepare errors. The three constructors differ only in where the MediaItem and the error come
 * from, and the getters let callers find the failed config, item and error.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.source.BaseMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

/**
 * A placeholder {@link MediaSource} class that reports an error on {@link #maybeThrowSourceInfoRefreshError()}.
 */
public class ErrorMediaSource extends BaseMediaSource {
    /**
     * Null only when the source was built from a MediaItem directly.
     */
    @Nullable
    private final PlayerConfig playerConfig;
    @NonNull
    private final IOException error;
    @NonNull
    private final MediaItem mediaItem;

    /**
     * The MediaItem is built from the config's content URL so the source still names the content
     * that failed.
     */
    public ErrorMediaSource(@NonNull final PlayerConfig playerConfig, @NonNull final IOException error) {
        this.playerConfig = playerConfig;
        this.error = error;
        this.mediaItem = new MediaItem.Builder().setUri(playerConfig.contentUrl).build();
    }

    public ErrorMediaSource(@NonNull final MediaItem mediaItem, @NonNull final IOException error) {
        this.playerConfig = null;
        this.error = error;
        this.mediaItem = mediaItem;
    }

    /**
     * The BranovexPlayerException is wrapped in ErrorMediaSourceException to fit media3's
     * IOException-based error checks; the original can be read back through getPlayerException().
     */
    public ErrorMediaSource(@NonNull final PlayerConfig playerConfig, @NonNull final BranovexPlayerException error) {
        this(playerConfig, new ErrorMediaSourceException(error));
    }

    @Nullable
    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    @NonNull
    public IOException getError() {
        return error;
    }

    @NonNull
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Does nothing, so no timeline is ever published and the failure surfaces when the player
     * polls maybeThrowSourceInfoRefreshError.
     */
    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw error;
    }

    /**
     * Returns a period with no tracks and no data; time queries answer with sentinels and loading
     * never starts, so its only observable effect is the stored error.
     */
    @NonNull
    public MediaPeriod createPeriod(@NonNull MediaPeriodId id, @NonNull Allocator allocator, long startPositionUs) {
        return new MediaPeriod() {
            // Never calls back onPrepared, so preparation can end only through
            // maybeThrowPrepareError.
            @Override
            public void prepare(@NonNull Callback callback, long positionUs) {

            }

            @Override
            public void maybeThrowPrepareError() throws IOException {
                throw error;
            }

            @NonNull
            @Override
            public TrackGroupArray getTrackGroups() {
                return TrackGroupArray.EMPTY;
            }

            @Nullable
            @Override
            public Object getManifest() {
                return null;
            }

            @Override
            public long selectTracks(@NonNull ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, @NonNull SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
                // Long.MIN_VALUE + 1, the value media3 uses for an unset time; the discontinuity,
                // seek, seek-adjust and back-buffer methods return the same.
                return C.TIME_UNSET;
            }

            @Override
            public void discardBuffer(long positionUs, boolean toKeyframe) {

            }

            @Override
            public long readDiscontinuity() {
                return C.TIME_UNSET;
            }

            @Override
            public long seekToUs(long positionUs) {
                return C.TIME_UNSET;
            }

            @Override
            public long getAdjustedSeekPositionUs(long positionUs, @NonNull SeekParameters seekParameters) {
                return C.TIME_UNSET;
            }

            @Override
            public long getBufferedPositionUs() {
                // Long.MIN_VALUE, media3's end-of-source marker, so the period reports nothing
                // more to buffer; getNextLoadPositionUs returns it too.
                return Long.MIN_VALUE;
            }

            @Override
            public long getBackBufferedPositionUs() {
                return C.TIME_UNSET;
            }

            @Override
            public long getNextLoadPositionUs() {
                return Long.MIN_VALUE;
            }

            @Override
            public boolean continueLoading(long positionUs) {
                return false;
            }

            @Override
            public boolean isLoading() {
                return false;
            }

            @Override
            public void reevaluateBuffer(long positionUs) {
            }
        };
    }

    /**
     * No resources are held, so release has nothing to undo.
     */
    @Override
    public void releasePeriod(@NonNull final MediaPeriod mediaPeriod) {

    }

    @Override
    protected void releaseSourceInternal() {

    }
}
