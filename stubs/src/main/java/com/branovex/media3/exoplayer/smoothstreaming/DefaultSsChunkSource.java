/* Stand-in for the media3 fork's DefaultSsChunkSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.smoothstreaming;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.source.chunk.BaseMediaChunk;
import com.branovex.media3.exoplayer.source.chunk.Chunk;
import com.branovex.media3.exoplayer.source.chunk.ChunkHolder;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.LoaderErrorThrower;
import com.branovex.media3.extractor.mp4.TrackEncryptionBox;

/**
 * Gives the fragments of the selected quality level of a stream element, in order, from the
 * element's chunk list (fragment URLs from its URL template), read through a data source of the
 * factory.
 */
public final class DefaultSsChunkSource implements SsChunkSource {

    /** Holds the data source factory for fragments and creates chunk sources. */
    public static final class Factory implements SsChunkSource.Factory {
        public final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public DefaultSsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                int streamElementIndex, ExoTrackSelection trackSelection,
                @Nullable TrackEncryptionBox[] trackEncryptionBoxes) {
            return new DefaultSsChunkSource(dataSourceFactory.createDataSource(), manifest, streamElementIndex,
                    trackSelection);
        }
    }

    private final DataSource dataSource;
    private final SsManifest manifest;
    private final int streamElementIndex;
    private final ExoTrackSelection trackSelection;

    private DefaultSsChunkSource(DataSource dataSource, SsManifest manifest, int streamElementIndex,
            ExoTrackSelection trackSelection) {
        this.dataSource = dataSource;
        this.manifest = manifest;
        this.streamElementIndex = streamElementIndex;
        this.trackSelection = trackSelection;
    }

    @Override
    public void getNextChunk(@Nullable MediaChunk previous, long playbackPositionUs, long loadPositionUs,
            ChunkHolder out) {
        SsManifest.StreamElement element = manifest.streamElements[streamElementIndex];
        if (element.chunkCount == 0) {
            out.endOfStream = !manifest.isLive;
            return;
        }
        int chunkIndex = previous != null ? (int) previous.getNextChunkIndex() : element.getChunkIndex(loadPositionUs);
        if (chunkIndex >= element.chunkCount) {
            out.endOfStream = !manifest.isLive;
            return;
        }
        // The selection is used as it stands: unlike media3, this stub never calls
        // updateSelectedTrack with the buffered and remaining durations first, so
        // playbackPositionUs has no effect on which quality level is fetched.
        int track = trackSelection.getSelectedIndexInTrackGroup();
        long startUs = element.getStartTimeUs(chunkIndex);
        long endUs = startUs + element.getChunkDurationUs(chunkIndex);
        Uri uri = element.buildRequestUri(track, chunkIndex);
        // In this stub, the fragment becomes a plain BaseMediaChunk, while media3 loads it as a
        // ContainerMediaChunk that runs a fragmented MP4 extractor.
        out.chunk = new BaseMediaChunk(dataSource, new DataSpec(uri), trackSelection.getSelectedFormat(),
                trackSelection.getSelectionReason(), trackSelection.getSelectionData(), startUs, endUs, startUs, endUs,
                chunkIndex);
    }

    @Override
    public void onChunkLoadCompleted(Chunk chunk) {
    }
}
