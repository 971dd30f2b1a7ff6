/*
 * Receives the load control's buffering decisions: whether the player keeps loading, how much is
 * buffered overall and per renderer type, whether all renderers are ready, and the fill level of
 * the buffer.
 */
package com.branovex.android.player;

/**
 * Listener for the load control.
 */
public interface LoadControlListener {

    /**
     * @param loading                  whether the player continues loading.
     * @param bufferedDurationUs       the buffered duration ahead of the playback position.
     * @param audioBufferedDurationUs  the buffered audio duration.
     * @param videoBufferedDurationUs  the buffered video duration.
     * @param allRendererReadyOrEnded  whether every renderer is ready or ended.
     * @param bufferLoad               the fill level of the buffer, 0 to 1.
     */
    void onLoadingChanged(boolean loading, long bufferedDurationUs, long audioBufferedDurationUs,
                          long videoBufferedDurationUs, boolean allRendererReadyOrEnded, float bufferLoad);
}
