/* Stand-in for the media3 fork's MaskingMediaPeriod (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.SeekParameters;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

/**
 * Stands for a period of a source that may not be prepared yet: the real period is created (and
 * prepared, if this one was) once the source's period id is known. Until then, prepare errors
 * are the source's refresh errors. Everything else is passed to the real period.
 */
public final class MaskingMediaPeriod implements MediaPeriod, MediaPeriod.Callback {

    public final MediaSource.MediaPeriodId id;
    private final MediaSource mediaSource;
    private final Allocator allocator;
    private final long preparePositionUs;
    @Nullable private MediaPeriod mediaPeriod;
    @Nullable private Callback callback;
    private long preparePositionOverrideUs = C.TIME_UNSET;

    public MaskingMediaPeriod(MediaSource mediaSource, MediaSource.MediaPeriodId id, Allocator allocator,
            long preparePositionUs) {
        this.mediaSource = mediaSource;
        this.id = id;
        this.allocator = allocator;
        this.preparePositionUs = preparePositionUs;
    }

    /** The source the real period comes from. */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /** Plays from here instead of the prepare position (used once the real window is known). */
    public void overridePreparePositionUs(long positionUs) {
        preparePositionOverrideUs = positionUs;
    }

    public long getPreparePositionUs() {
        return preparePositionOverrideUs != C.TIME_UNSET ? preparePositionOverrideUs : preparePositionUs;
    }

    public boolean isCreated() {
        return mediaPeriod != null;
    }

    /** Creates the real period with the source's id. */
    public void createPeriod(MediaSource.MediaPeriodId sourceId) {
        MediaPeriod created = mediaSource.createPeriod(sourceId, allocator, getPreparePositionUs());
        mediaPeriod = created;
        if (callback != null) {
            created.prepare(this, getPreparePositionUs());
        }
    }

    /** Releases the real period, if any. */
    public void releasePeriod() {
        if (mediaPeriod != null) {
            mediaSource.releasePeriod(mediaPeriod);
            mediaPeriod = null;
        }
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        this.callback = callback;
        if (mediaPeriod != null) {
            mediaPeriod.prepare(this, getPreparePositionUs());
        }
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        if (mediaPeriod != null) {
            mediaPeriod.maybeThrowPrepareError();
        } else {
            mediaSource.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        // Before the real period exists, this stub returns an empty track group array; media3's
        // MaskingMediaPeriod instead reads the track groups straight from its real period, so it
        // fails when called before createPeriod.
        return mediaPeriod != null ? mediaPeriod.getTrackGroups() : TrackGroupArray.EMPTY;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        if (preparePositionOverrideUs != C.TIME_UNSET && positionUs == preparePositionUs) {
            positionUs = preparePositionOverrideUs;
        }
        preparePositionOverrideUs = C.TIME_UNSET;
        return mediaPeriod.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs);
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        mediaPeriod.discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public long readDiscontinuity() {
        return mediaPeriod.readDiscontinuity();
    }

    @Override
    public long seekToUs(long positionUs) {
        return mediaPeriod.seekToUs(positionUs);
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters);
    }

    @Override
    public long getBufferedPositionUs() {
        return mediaPeriod.getBufferedPositionUs();
    }

    @Override
    public long getNextLoadPositionUs() {
        return mediaPeriod.getNextLoadPositionUs();
    }

    @Override
    public boolean continueLoading(long positionUs) {
        return mediaPeriod != null && mediaPeriod.continueLoading(positionUs);
    }

    @Override
    public boolean isLoading() {
        return mediaPeriod != null && mediaPeriod.isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        mediaPeriod.reevaluateBuffer(positionUs);
    }

    @Override
    public long getBackBufferedPositionUs() {
        return mediaPeriod != null ? mediaPeriod.getBackBufferedPositionUs() : C.TIME_UNSET;
    }

    @Nullable
    @Override
    public Object getManifest() {
        return mediaPeriod != null ? mediaPeriod.getManifest() : null;
    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
        // This stub only forwards the callback; media3's MaskingMediaPeriod also notifies its
        // prepare listener with the period id at this point, and this stub has no such listener.
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }
}
