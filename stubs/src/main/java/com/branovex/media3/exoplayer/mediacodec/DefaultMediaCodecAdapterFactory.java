/* Stand-in for the media3 fork's DefaultMediaCodecAdapterFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.mediacodec;

import java.io.IOException;

/**
 * The default adapter factory. It keeps its mode switches; creating an adapter is not possible
 * here (nothing is decoded) and fails with an IOException.
 */
public final class DefaultMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {

    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ENABLED = 1;
    private static final int MODE_DISABLED = 2;

    private int asynchronousMode = MODE_DEFAULT;
    private boolean synchronizeCodecInteractionsWithQueueing;

    public DefaultMediaCodecAdapterFactory forceEnableAsynchronous() {
        asynchronousMode = MODE_ENABLED;
        return this;
    }

    public DefaultMediaCodecAdapterFactory forceDisableAsynchronous() {
        asynchronousMode = MODE_DISABLED;
        return this;
    }

    public void experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(boolean enabled) {
        synchronizeCodecInteractionsWithQueueing = enabled;
    }

    @Override
    public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
        throw new IOException("No codec for " + configuration.codecInfo.name + " (stand-in engine decodes nothing)");
    }
}
