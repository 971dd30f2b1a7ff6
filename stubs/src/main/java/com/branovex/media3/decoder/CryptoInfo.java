/* Stand-in for the media3 fork's CryptoInfo (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.decoder;

import androidx.annotation.Nullable;

/** How a sample is encrypted: key, iv, mode and sub-sample layout. */
public final class CryptoInfo {

    @Nullable public byte[] iv;
    @Nullable public byte[] key;
    public int mode;
    @Nullable public int[] numBytesOfClearData;
    @Nullable public int[] numBytesOfEncryptedData;
    public int numSubSamples;
    public int encryptedBlocks;
    public int clearBlocks;

    public CryptoInfo() {
    }

    public void set(int numSubSamples, @Nullable int[] numBytesOfClearData,
            @Nullable int[] numBytesOfEncryptedData, @Nullable byte[] key, @Nullable byte[] iv,
            int mode, int encryptedBlocks, int clearBlocks) {
        this.numSubSamples = numSubSamples;
        this.numBytesOfClearData = numBytesOfClearData;
        this.numBytesOfEncryptedData = numBytesOfEncryptedData;
        this.key = key;
        this.iv = iv;
        this.mode = mode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
    }

    /** The same data as the platform's MediaCodec.CryptoInfo. */
    public android.media.MediaCodec.CryptoInfo getFrameworkCryptoInfo() {
        android.media.MediaCodec.CryptoInfo info = new android.media.MediaCodec.CryptoInfo();
        info.set(numSubSamples, numBytesOfClearData, numBytesOfEncryptedData, key, iv, mode);
        info.setPattern(new android.media.MediaCodec.CryptoInfo.Pattern(encryptedBlocks, clearBlocks));
        return info;
    }
}
