/*
 * The video renderer of the OMA plugin. The samples of an OMA-protected stream are decrypted by
 * the native OMA engine behind the OmaDrmSessionManager, which loads the licence; the renderer
 * itself takes the video formats like the SDK's clear video renderer. The scaling mode of the old
 * renderer API is not used: the player view sets the scaling.
 */
package com.branovex.sdk.oma;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.video.MediaCodecVideoRenderer;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;
import com.branovex.utils.Codecs;

class OmaMediaVideoTrackRenderer extends MediaCodecVideoRenderer {

    OmaMediaVideoTrackRenderer(@NonNull Context context,
                               @NonNull MediaCodecSelector mediaCodecSelector,
                               int videoScalingMode,
                               long allowedJoiningTimeMs,
                               @Nullable OmaDrmSessionManager drmSessionManager,
                               boolean playClearSamplesWithoutKeys,
                               @Nullable Handler eventHandler,
                               @Nullable VideoRendererEventListener eventListener,
                               int maxDroppedFrameCountToNotify) {
        super(context, Codecs.createVideoCodecAdapterFactory(), mediaCodecSelector, allowedJoiningTimeMs,
                PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK, false, eventHandler, eventListener,
                maxDroppedFrameCountToNotify);
    }
}
