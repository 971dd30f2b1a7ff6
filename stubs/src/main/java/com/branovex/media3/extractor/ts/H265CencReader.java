/* Stand-in for the media3 fork's H265CencReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import androidx.annotation.Nullable;

/**
 * Fork addition: the H265Reader for a CENC-protected IPTV stream, which can report corrupt
 * samples. The stand-in does not decrypt and finds no corrupt samples.
 */
public class H265CencReader extends H265Reader {

    private final CencEncryptionInfo encryptionInfo;
    private boolean corruptSampleDetected;
    @Nullable
    private String corruptSampleReason;

    public H265CencReader(SeiReader seiReader, CencEncryptionInfo encryptionInfo,
            boolean detectAccessUnits) {
        super(seiReader, detectAccessUnits);
        this.encryptionInfo = encryptionInfo;
    }

    public CencEncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }

    /** Whether a corrupt sample was found since the reason was last consumed. */
    public boolean hasCorruptSampleDetected() {
        return corruptSampleDetected;
    }

    /** The reason of the last corrupt sample (null if none); clears the detection. */
    @Nullable
    public String consumeCorruptSampleReason() {
        String reason = corruptSampleReason;
        corruptSampleDetected = false;
        corruptSampleReason = null;
        return reason;
    }
}
