/*
 * Reports what the subtitles renderer accepts. A format is supported only when its sample MIME
 * type is plain text, TTML or WebVTT, and mixed MIME type adaptation is reported as 0.
 */
package com.branovex.sdk.subtitles;

import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.ExoPlaybackException;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.RendererCapabilities;

final class SubtitlesRendererCapabilities implements RendererCapabilities {

    @Override
    public String getName() {
        return "SubtitlesRendererCapabilities";
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_TEXT;
    }

    @Override
    public int supportsFormat(Format mediaFormat) throws ExoPlaybackException {
        // Any other MIME type, including a null one, returns 0, while the three listed types
        // return 4.
        return !"text/plain".equals(mediaFormat.sampleMimeType) && !"application/ttml+xml".equals(mediaFormat.sampleMimeType) && !"text/vtt".equals(mediaFormat.sampleMimeType) ? 0 : 4;
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return 0;
    }
}
