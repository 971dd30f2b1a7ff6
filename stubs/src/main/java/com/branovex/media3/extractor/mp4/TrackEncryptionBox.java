/* Stand-in for the media3 fork's TrackEncryptionBox (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.mp4;

import android.media.MediaCodec;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.extractor.TrackOutput;

/** The default encryption of a track ('tenc' box) and its scheme. */
public final class TrackEncryptionBox {

    public final boolean isEncrypted;
    @Nullable public final String schemeType;
    public final TrackOutput.CryptoData cryptoData;
    public final int perSampleIvSize;
    @Nullable public final byte[] defaultInitializationVector;

    public TrackEncryptionBox(boolean isEncrypted, @Nullable String schemeType, int perSampleIvSize,
            byte[] keyId, int defaultEncryptedBlocks, int defaultClearBlocks,
            @Nullable byte[] defaultInitializationVector) {
        // Any IV arguments are taken here; media3 throws unless exactly one of a default IV and a
        // nonzero per-sample IV size is set.
        this.isEncrypted = isEncrypted;
        this.schemeType = schemeType;
        this.perSampleIvSize = perSampleIvSize;
        this.defaultInitializationVector = defaultInitializationVector;
        int mode = C.CENC_TYPE_cbcs.equals(schemeType) || "cbc1".equals(schemeType)
                ? MediaCodec.CRYPTO_MODE_AES_CBC : MediaCodec.CRYPTO_MODE_AES_CTR;
        this.cryptoData = new TrackOutput.CryptoData(mode, keyId, defaultEncryptedBlocks,
                defaultClearBlocks);
    }
}
