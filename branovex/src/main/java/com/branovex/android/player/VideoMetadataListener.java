/*
 * Receives each video frame's timing just before it is rendered, with the format and the codec's
 * output MediaFormat.
 */
package com.branovex.android.player;

import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

/**
 * Listener for video frame metadata.
 */
public interface VideoMetadataListener {

    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, @NonNull Format format,
                                       @Nullable MediaFormat mediaFormat);
}
