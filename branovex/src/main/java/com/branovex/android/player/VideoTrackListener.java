/*
 * Turns video renderer events into player-wide events: each callback forwards its values to the
 * shared PlayerListeners given at construction (enable and disable, decoder set-up and release,
 * input format, dropped frames, video size and the first rendered frame). Decoder set-up and
 * decryption failures are wrapped in a BranovexPlayerException of the video type and reported as
 * errors. The time of the last decoder set-up is kept so its release can be reported with it.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.VideoSize;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;

/**
 * Listener used to inform the players about video errors and events.
 */
public class VideoTrackListener implements VideoRendererEventListener, MediaTrackEventListener {

    static final String MSG_VIDEO_DECODER_INITIALIZATION = "Error while initializing the video decoder";
    static final String MSG_VIDEO_CRYPTO_ERROR = "Error decrypting video data";

    @NonNull
    private final PlayerListeners playerListeners;
    private volatile long lastInitializedTimestampMs;
    private volatile long lastInitializationDurationMs;

    public VideoTrackListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        playerListeners.fireVideoEnabled(counters);
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        lastInitializedTimestampMs = initializedTimestampMs;
        lastInitializationDurationMs = initializationDurationMs;
        playerListeners.fireVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        playerListeners.fireOnVideoInputFormatChanged(format);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        playerListeners.fireDroppedFrames(count, elapsedMs);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        playerListeners.fireVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
    }

    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {
        if (output != null) {
            playerListeners.fireRenderedFirstFrame(output);
        }
    }

    /**
     * Reported with the set-up time and duration of the decoder being released.
     */
    @Override
    public void onVideoDecoderReleased(String decoderName) {
        playerListeners.fireVideoDecoderReleased(decoderName, lastInitializedTimestampMs, lastInitializationDurationMs);
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        playerListeners.fireVideoDisabled(counters);
    }

    @Override
    public void onDecoderInitializationError(@NonNull MediaCodecRenderer.DecoderInitializationException e) {
        playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, MSG_VIDEO_DECODER_INITIALIZATION, e));
    }

    /**
     * The detail joins the crypto message and its error code, as for audio.
     */
    @Override
    public void onCryptoError(@NonNull MediaCodec.CryptoException e) {
        playerListeners.fireError(new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR,
                BranovexPlayerException.TYPE_VIDEO_DECRYPTION_ERROR, MSG_VIDEO_CRYPTO_ERROR, e,
                e.getMessage() != null ? e.getMessage() + " " + e.getErrorCode() : null));
    }
}
