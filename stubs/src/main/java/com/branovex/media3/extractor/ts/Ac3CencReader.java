/* Stand-in for the media3 fork's Ac3CencReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

/**
 * Fork addition: the Ac3Reader for a CENC-protected IPTV stream. The stand-in does not decrypt: the
 * samples go out as read, and the encryption info is kept for whoever asks.
 */
public class Ac3CencReader extends Ac3Reader {

    private final CencEncryptionInfo encryptionInfo;

    public Ac3CencReader(@Nullable String language, CencEncryptionInfo encryptionInfo) {
        super(language);
        this.encryptionInfo = encryptionInfo;
    }

    public CencEncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }
}
