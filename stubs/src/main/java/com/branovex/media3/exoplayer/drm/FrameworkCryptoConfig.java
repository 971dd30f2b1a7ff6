/* Stand-in for the media3 fork's FrameworkCryptoConfig (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import com.branovex.media3.decoder.CryptoConfig;

import java.util.UUID;

/** The crypto configuration of a framework MediaDrm session: scheme and session id. */
public final class FrameworkCryptoConfig implements CryptoConfig {

    /**
     * Whether this device needs the keys before a secure codec can be configured. No device needs
     * it with this engine, which does not decode.
     */
    public static final boolean WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC = false;

    public final UUID uuid;
    public final byte[] sessionId;
    public final boolean forceAllowInsecureDecoderComponents;

    public FrameworkCryptoConfig(UUID uuid, byte[] sessionId,
            boolean forceAllowInsecureDecoderComponents) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.forceAllowInsecureDecoderComponents = forceAllowInsecureDecoderComponents;
    }
}
