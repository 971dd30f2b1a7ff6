/* Stand-in for the media3 fork's DefaultDashChunkSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.BaseUrl;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.RangedUri;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.source.chunk.BaseMediaChunk;
import com.branovex.media3.exoplayer.source.chunk.Chunk;
import com.branovex.media3.exoplayer.source.chunk.ChunkExtractor;
import com.branovex.media3.exoplayer.source.chunk.ChunkHolder;
import com.branovex.media3.exoplayer.source.chunk.ChunkSource;
import com.branovex.media3.exoplayer.source.chunk.InitializationChunk;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.LoaderErrorThrower;
import com.branovex.media3.extractor.ExtractorInput;

import java.io.IOException;

/**
 * Gives the segments of the selected representation of a DASH adaptation set, in order: first
 * its initialization segment (if any), then its media segments (segment template or list; a
 * single-segment representation gives its whole file as one chunk). Chunks are read through a
 * data source of the factory.
 */
public final class DefaultDashChunkSource implements ChunkSource {

    /**
     * Holds the data source factory for segments (and the playback's BaseURL selector, if any)
     * and creates chunk sources.
     */
    public static final class Factory {
        public final DataSource.Factory dataSourceFactory;
        @Nullable private final InternalSourceSelector sourceSelector;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, null);
        }

        Factory(DataSource.Factory dataSourceFactory, @Nullable InternalSourceSelector sourceSelector) {
            this.dataSourceFactory = dataSourceFactory;
            this.sourceSelector = sourceSelector;
        }

        public DefaultDashChunkSource createDashChunkSource(LoaderErrorThrower manifestLoaderErrorThrower,
                DashManifest manifest, int periodIndex, int[] adaptationSetIndices, ExoTrackSelection trackSelection,
                int trackType, long elapsedRealtimeOffsetMs, boolean enableEventMessageTrack,
                boolean enableCea608Track) {
            // The manifest loader error thrower, elapsedRealtimeOffsetMs, enableEventMessageTrack
            // and enableCea608Track are ignored in this stub. Media3 uses its error thrower and
            // real-time offset for live playback and can add an event-message track.
            return new DefaultDashChunkSource(dataSourceFactory.createDataSource(), manifest, periodIndex,
                    adaptationSetIndices, trackSelection, trackType, sourceSelector);
        }
    }

    private final DataSource dataSource;
    private final DashManifest manifest;
    private final int periodIndex;
    private final int[] adaptationSetIndices;
    private final ExoTrackSelection trackSelection;
    private final int trackType;
    @Nullable private final InternalSourceSelector sourceSelector;
    private boolean initializationLoaded;

    private DefaultDashChunkSource(DataSource dataSource, DashManifest manifest, int periodIndex,
            int[] adaptationSetIndices, ExoTrackSelection trackSelection, int trackType,
            @Nullable InternalSourceSelector sourceSelector) {
        this.dataSource = dataSource;
        this.manifest = manifest;
        this.periodIndex = periodIndex;
        this.adaptationSetIndices = adaptationSetIndices;
        this.trackSelection = trackSelection;
        this.trackType = trackType;
        this.sourceSelector = sourceSelector;
    }

    private Representation selectedRepresentation() {
        AdaptationSet set = manifest.getPeriod(periodIndex).adaptationSets.get(adaptationSetIndices[0]);
        // Only the first adaptation set in adaptationSetIndices is read here. Media3 joins the
        // representations of all the listed sets into one track group.
        return set.representations.get(trackSelection.getSelectedIndexInTrackGroup());
    }

    /** The BaseURL the selector picks (the first one without a selector). */
    private String baseUrlOf(Representation representation) {
        BaseUrl baseUrl = representation.baseUrls.isEmpty() ? null
                : sourceSelector != null ? sourceSelector.selectBaseUrl(representation.baseUrls)
                : representation.baseUrls.get(0);
        return baseUrl != null ? baseUrl.url : "";
    }

    @Override
    public void getNextChunk(@Nullable MediaChunk previous, long playbackPositionUs, long loadPositionUs,
            ChunkHolder out) {
        // Unlike media3, this stub never calls updateSelectedTrack before picking a chunk, so no
        // adaptive switch happens here.
        Representation representation = selectedRepresentation();
        Format format = representation.format;
        String baseUrl = baseUrlOf(representation);
        int reason = trackSelection.getSelectionReason();
        Object data = trackSelection.getSelectionData();
        RangedUri initialization = representation.getInitializationUri();
        if (!initializationLoaded && previous == null && initialization != null) {
            DataSpec spec = new DataSpec(initialization.resolveUri(baseUrl), initialization.start,
                    initialization.length, representation.getCacheKey());
            // The initialization data is read and dropped in this stub. Media3 parses it with a
            // real chunk extractor to get sample formats and a segment index.
            out.chunk = new InitializationChunk(dataSource, spec, format, reason, data, new DiscardingExtractor(), null);
            return;
        }
        long periodDurationUs = manifest.getPeriodDurationUs(periodIndex);
        if (representation instanceof Representation.MultiSegmentRepresentation) {
            Representation.MultiSegmentRepresentation multi = (Representation.MultiSegmentRepresentation) representation;
            long first = multi.getFirstSegmentNum();
            long segmentNum = previous != null ? previous.getNextChunkIndex()
                    : Math.max(first, multi.getSegmentNum(loadPositionUs, periodDurationUs));
            long count = multi.getSegmentCount(periodDurationUs);
            if (count != C.INDEX_UNSET && count != C.LENGTH_UNSET && segmentNum >= first + count) {
                out.endOfStream = true;
                return;
            }
            RangedUri segment = multi.getSegmentUrl(segmentNum);
            long startUs = multi.getTimeUs(segmentNum);
            long endUs = startUs + multi.getDurationUs(segmentNum, periodDurationUs);
            DataSpec spec = new DataSpec(segment.resolveUri(baseUrl), segment.start, segment.length,
                    representation.getCacheKey());
            out.chunk = new BaseMediaChunk(dataSource, spec, format, reason, data, startUs, endUs, startUs, endUs,
                    segmentNum);
        } else {
            if (previous != null) {
                out.endOfStream = true;
                return;
            }
            Representation.SingleSegmentRepresentation single = (Representation.SingleSegmentRepresentation) representation;
            Uri uri = Uri.parse(single.uri != null ? single.uri : baseUrl);
            long endUs = periodDurationUs == C.TIME_UNSET ? C.TIME_UNSET : periodDurationUs;
            out.chunk = new BaseMediaChunk(dataSource, new DataSpec(uri), format, reason, data, 0, endUs, 0, endUs, 0);
        }
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
        if (chunk instanceof InitializationChunk) {
            initializationLoaded = true;
        }
    }

    public int getTrackType() {
        return trackType;
    }

    /** Reads the initialization data to its end and keeps nothing. */
    private static final class DiscardingExtractor implements ChunkExtractor {
        private final byte[] buffer = new byte[8 * 1024];

        @Override
        public void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs, long endTimeUs) {
        }

        @Override
        public boolean read(ExtractorInput input) throws IOException {
            return input.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT;
        }

        @Nullable
        @Override
        public Format[] getSampleFormats() {
            return null;
        }

        @Override
        public void release() {
        }
    }
}
