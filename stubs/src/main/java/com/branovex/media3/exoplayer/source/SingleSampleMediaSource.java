/* Stand-in for the media3 fork's SingleSampleMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.TrackGroup;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.Allocator;

/**
 * One sample (a side-loaded subtitle file) as a source: one text track whose format carries the
 * subtitle configuration (id, MIME type, language, label, flags, metadata). The file itself is not
 * loaded here.
 */
public final class SingleSampleMediaSource extends BaseMediaSource {

    /** Builds single-sample sources. */
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(MediaItem.SubtitleConfiguration subtitleConfiguration,
                long durationUs) {
            // The data source factory is never passed on, unlike media3, whose source reads the
            // subtitle file through it.
            return new SingleSampleMediaSource(subtitleConfiguration, durationUs);
        }
    }

    private final MediaItem mediaItem;
    private final Format format;
    private final long durationUs;

    private SingleSampleMediaSource(MediaItem.SubtitleConfiguration configuration, long durationUs) {
        this.durationUs = durationUs;
        // Media3 instead builds an empty URI, uses the subtitle URI as media id and lists the
        // subtitle configuration.
        this.mediaItem = new MediaItem.Builder().setUri(configuration.uri).setMimeType(configuration.mimeType).build();
        // A missing MIME type becomes WebVTT here, where media3 falls back to an unknown text
        // type.
        this.format = new Format.Builder()
                .setId(configuration.id)
                .setSampleMimeType(configuration.mimeType != null ? configuration.mimeType : MimeTypes.TEXT_VTT)
                .setLanguage(configuration.language)
                .setLabel(configuration.label)
                .setSelectionFlags(configuration.selectionFlags)
                .setRoleFlags(configuration.roleFlags)
                .setMetadata(configuration.metadata)
                .build();
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        refreshSourceInfo(new SinglePeriodTimeline(durationUs, true, false, false, null, mediaItem));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new StandInMediaPeriod(new TrackGroupArray(new TrackGroup(format)), null,
                durationUs == C.TIME_UNSET ? 0 : durationUs, createEventDispatcher(id));
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((StandInMediaPeriod) mediaPeriod).release();
    }

    @Override
    protected void releaseSourceInternal() {
    }
}
