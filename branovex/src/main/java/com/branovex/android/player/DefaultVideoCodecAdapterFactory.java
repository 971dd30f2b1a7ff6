/*
 * Creates video MediaCodec adapters through a single DefaultMediaCodecAdapterFactory. The
 * delegate's buffer mode and its codec-interaction synchronisation are fixed from global PlayerSDK
 * settings when this factory is constructed.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;

public final class DefaultVideoCodecAdapterFactory implements MediaCodecAdapter.Factory {

    @NonNull
    private final DefaultMediaCodecAdapterFactory delegate = new DefaultMediaCodecAdapterFactory();

    /**
     * Any buffer mode other than 1 or 0 calls neither force method, leaving the delegate's default
     * choice. The settings are read only here, so later changes to the PlayerSDK fields affect
     * only factories created afterwards.
     */
    public DefaultVideoCodecAdapterFactory() {

        // 1: force asynchronous buffer mode, 0: force synchronous buffer mode
        if(PlayerSDK.VIDEO_CODEC_BUFFER_MODE == 1) {
            delegate.forceEnableAsynchronous();
        } else if(PlayerSDK.VIDEO_CODEC_BUFFER_MODE == 0) {
            delegate.forceDisableAsynchronous();
        }
        delegate.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(PlayerSDK.ENABLE_VIDEO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING);
    }

    @NonNull
    @Override
    public MediaCodecAdapter createAdapter(@NonNull MediaCodecAdapter.Configuration configuration) throws IOException {
        // Every adapter comes from the one delegate, so all of them share the configuration set in
        // the constructor.
        return delegate.createAdapter(configuration);
    }
}
