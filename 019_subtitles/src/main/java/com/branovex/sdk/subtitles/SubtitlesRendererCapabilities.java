package com.branovex.sdk.subtitles;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;

final class SubtitlesRendererCapabilities implements RendererCapabilities {

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_TEXT;
    }

    @Override
    public int supportsFormat(Format mediaFormat) throws ExoPlaybackException {
        return !"text/plain".equals(mediaFormat.sampleMimeType) && !"application/ttml+xml".equals(mediaFormat.sampleMimeType) && !"text/vtt".equals(mediaFormat.sampleMimeType) ? 0 : 4;
    }

    @Override
    public int supportsMixedMimeTypeAdaptation() throws ExoPlaybackException {
        return 0;
    }
}
