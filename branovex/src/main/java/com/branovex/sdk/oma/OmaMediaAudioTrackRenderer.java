/*
 * The audio renderer of the OMA plugin. The samples of an OMA-protected stream are decrypted by
 * the native OMA engine behind the OmaDrmSessionManager, which loads the licence; the renderer
 * itself takes the audio formats like the SDK's clear audio renderer. The stream type of the old
 * audio track API is not used: the player's audio attributes decide the output stream.
 */
package com.branovex.sdk.oma;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.media3.exoplayer.audio.AudioCapabilities;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.audio.DefaultAudioSink;
import com.branovex.media3.exoplayer.audio.MediaCodecAudioRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.utils.Codecs;

class OmaMediaAudioTrackRenderer extends MediaCodecAudioRenderer {

    OmaMediaAudioTrackRenderer(@NonNull MediaCodecSelector mediaCodecSelector,
                               @Nullable OmaDrmSessionManager drmSessionManager,
                               boolean playClearSamplesWithoutKeys,
                               @Nullable Handler eventHandler,
                               @Nullable AudioRendererEventListener eventListener,
                               @Nullable AudioCapabilities audioCapabilities,
                               int streamType) {
        super(PlayerSDK.getContext(), Codecs.createAudioCodecAdapterFactory(), mediaCodecSelector,
                PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK, eventHandler, eventListener,
                new DefaultAudioSink.Builder().setAudioCapabilities(audioCapabilities).build());
    }
}
