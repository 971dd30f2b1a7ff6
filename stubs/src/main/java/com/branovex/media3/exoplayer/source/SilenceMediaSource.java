/* Stand-in for the media3 fork's SilenceMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.Allocator;

/** Silence of a given duration: one raw audio track. */
public final class SilenceMediaSource extends BaseMediaSource {

    private static final Format FORMAT = new Format.Builder().setId("silence").setSampleMimeType(MimeTypes.AUDIO_RAW)
            .setChannelCount(2).setSampleRate(44100).setPcmEncoding(C.ENCODING_PCM_16BIT).build();
    /**
     * media3 also sets an empty URI and raw audio MIME type on this item; here it has only the ID.
     */
    private static final MediaItem MEDIA_ITEM = new MediaItem.Builder().setMediaId("SilenceMediaSource").build();

    private final long durationUs;

    /**
     * media3 rejects a negative duration; this stub accepts it.
     */
    public SilenceMediaSource(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public MediaItem getMediaItem() {
        return MEDIA_ITEM;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        refreshSourceInfo(new SinglePeriodTimeline(durationUs, true, false, false, null, MEDIA_ITEM));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new StandInMediaPeriod(new TrackGroupArray(new TrackGroup(FORMAT)), null, durationUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
    }
}
