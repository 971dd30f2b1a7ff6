/*
 * Turns audio renderer and sink events into player-wide events. Each callback forwards its values
 * to, or wraps them for, the shared PlayerListeners given at construction, which dispatches them
 * further. Errors from the audio sink (initialization, configuration, write), from decoder setup
 * and from decryption are each wrapped in a BranovexPlayerException with a fixed message and two
 * numeric codes before fireError. The other callbacks pass their arguments through unchanged. The
 * class keeps no state between calls besides the PlayerListeners reference.
 */
package com.branovex.android.player;

import android.media.MediaCodec;

import androidx.annotation.NonNull;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.Format;
import com.branovex.media3.exoplayer.DecoderCounters;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.audio.AudioSink;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;

/**
 * Listener used to inform the players about error and events
 */
public class AudioTrackListener implements AudioRendererEventListener, MediaTrackEventListener {

    @NonNull
    private final PlayerListeners playerListeners;


    static final String MSG_AUDIO_TRACK_INITIALIZATION = "Error while initializing the audio track";
    static final String MSG_AUDIO_DECODER_INITIALIZATION = "Error while initializing the audio decoder";
    static final String MSG_AUDIO_WRITE = "Error while writing data to the audio track";
    static final String MSG_AUDIO_CRYPTO_ERROR = "Error decrypting audio data";

    public AudioTrackListener(@NonNull PlayerListeners playerListeners) {
        this.playerListeners = playerListeners;
    }

    public void onAudioTrackInitializationError(@NonNull AudioSink.InitializationException e) {
        BranovexPlayerException wrapped = new BranovexPlayerException(2, 1, MSG_AUDIO_TRACK_INITIALIZATION, e);
        playerListeners.fireError(wrapped);
    }

    public void onAudioTrackConfigurationError(@NonNull AudioSink.ConfigurationException e) {
        // Configuration failures get the same codes and message as initialization failures; only
        // the wrapped cause tells them apart.
        BranovexPlayerException wrapped = new BranovexPlayerException(2, 1, MSG_AUDIO_TRACK_INITIALIZATION, e);
        playerListeners.fireError(wrapped);
    }

    public void onAudioTrackWriteError(@NonNull AudioSink.WriteException e) {
        // Write failures are errors of their own type, distinct from every setup failure above.
        BranovexPlayerException wrapped = new BranovexPlayerException(2, 3, MSG_AUDIO_WRITE, e);
        playerListeners.fireError(wrapped);
    }

    public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        playerListeners.fireAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
    }

    public void onAudioEnabled(DecoderCounters counters) {
        playerListeners.fireAudioEnabled(counters);
    }

    public void onAudioInputFormatChanged(Format format) {
        playerListeners.fireOnAudioInputFormatChanged(format);
    }

    public void onAudioDisabled(DecoderCounters counters) {
        playerListeners.fireAudioDisabled(counters);
    }

    @Override
    public void onDecoderInitializationError(@NonNull MediaCodecRenderer.DecoderInitializationException e) {
        BranovexPlayerException wrapped = new BranovexPlayerException(2, 2, MSG_AUDIO_DECODER_INITIALIZATION, e);
        playerListeners.fireError(wrapped);
    }

    @Override
    public void onCryptoError(@NonNull MediaCodec.CryptoException e) {
        // The extra detail joins the crypto message and its error code: a message "bad key" with
        // code 2 gives "bad key 2". When the message is null, the detail is null even though a
        // code exists.
        BranovexPlayerException wrapped = new BranovexPlayerException(2, 4, MSG_AUDIO_CRYPTO_ERROR, e, e.getMessage() != null ? e.getMessage() + " " + e.getErrorCode() : null);
        playerListeners.fireError(wrapped);
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        playerListeners.fireAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
    }
}
