/* Stand-in for the media3 fork's VideoFrameMetadataListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.video;

import android.media.MediaFormat;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

/** Told before each video frame is rendered (never here: nothing is rendered). */
public interface VideoFrameMetadataListener {

    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format,
            @Nullable MediaFormat mediaFormat);
}
