/* Stand-in for the media3 fork's SsChunkSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.smoothstreaming;

import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.source.chunk.ChunkSource;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.upstream.LoaderErrorThrower;
import com.branovex.media3.extractor.mp4.TrackEncryptionBox;

/** Gives the fragments of a Smooth Streaming stream element. */
public interface SsChunkSource extends ChunkSource {

    /** Creates chunk sources. */
    interface Factory {
        SsChunkSource createChunkSource(LoaderErrorThrower manifestLoaderErrorThrower, SsManifest manifest,
                int streamElementIndex, ExoTrackSelection trackSelection,
                @Nullable TrackEncryptionBox[] trackEncryptionBoxes);
    }
}
