package com.branovex.android.player;

import android.media.MediaCodec;

import com.branovex.media3.exoplayer.mediacodec.MediaCodecRenderer;

/**
 * Fired when something wrong happens with a media track.
 */
public interface MediaTrackEventListener {

    /**
     * Called on decoder initialization error.
     */
    void onDecoderInitializationError(final MediaCodecRenderer.DecoderInitializationException e);

    /**
     * Called on crypto error.
     */
    void onCryptoError(final MediaCodec.CryptoException e);

}
