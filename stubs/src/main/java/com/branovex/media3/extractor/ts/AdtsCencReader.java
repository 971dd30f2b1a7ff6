/* Stand-in for the media3 fork's AdtsCencReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

/**
 * Fork addition: the AdtsReader for a CENC-protected IPTV stream. The stand-in does not decrypt: the
 * samples go out as read, and the encryption info is kept for whoever asks.
 */
public class AdtsCencReader extends AdtsReader {

    private final CencEncryptionInfo encryptionInfo;

    public AdtsCencReader(boolean exposeId3, @Nullable String language, CencEncryptionInfo encryptionInfo) {
        super(exposeId3, language);
        this.encryptionInfo = encryptionInfo;
    }

    public CencEncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }
}
