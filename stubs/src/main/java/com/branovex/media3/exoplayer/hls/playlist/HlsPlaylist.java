/* Stand-in for the media3 fork's HlsPlaylist (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import com.branovex.media3.exoplayer.offline.FilterableManifest;

import java.util.Collections;
import java.util.List;

/** An HLS playlist: multivariant (HlsMultivariantPlaylist) or media (HlsMediaPlaylist). */
public abstract class HlsPlaylist implements FilterableManifest<HlsPlaylist> {

    /** The URL the playlist was loaded from; relative URLs in it resolve against it. */
    public final String baseUri;
    /** The tag lines of the playlist, in order. */
    public final List<String> tags;
    /** Whether EXT-X-INDEPENDENT-SEGMENTS is present. */
    public final boolean hasIndependentSegments;

    protected HlsPlaylist(String baseUri, List<String> tags, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.tags = Collections.unmodifiableList(tags);
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
