/* Stand-in for the media3 fork's HlsManifest (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import com.branovex.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;

/** The manifest of an HLS window: the multivariant playlist and the current media playlist. */
public final class HlsManifest {

    public final HlsMultivariantPlaylist multivariantPlaylist;
    @Nullable
    public final HlsMediaPlaylist mediaPlaylist;

    public HlsManifest(HlsMultivariantPlaylist multivariantPlaylist,
            @Nullable HlsMediaPlaylist mediaPlaylist) {
        this.multivariantPlaylist = multivariantPlaylist;
        this.mediaPlaylist = mediaPlaylist;
    }
}
