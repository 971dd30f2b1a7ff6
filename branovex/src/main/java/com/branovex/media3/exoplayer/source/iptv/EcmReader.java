/*
 * Pulls one ECM section payload out of a transport stream buffer. returnECM reads a 4-byte header
 * into a reusable scratch bit array, checks the table id and the section length, and then copies
 * that many bytes out. getScrambleMode maps decryptMode to 2, 1 or -1.
 */
package com.branovex.media3.exoplayer.source.iptv;

import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableBitArray;
import com.branovex.media3.common.util.ParsableByteArray;

public final class EcmReader {
    private String            TAG = "EcmReader";
    /**
     * Reused on every returnECM call. It is sized to hold exactly the 4-byte section header.
     */
    final private ParsableBitArray ecmScratch;
    private int                    ECM_SCRATCH_SIZE = 4;
    private byte                  decryptMode;
    private int                    caID;
    private int ECM_MAX_SIZE =188;
    public EcmReader() {
        super();
        ecmScratch = new ParsableBitArray(new byte[ECM_SCRATCH_SIZE]);
    }

    public int getCaID() {
        return caID;
    }
    public byte getScrambleMode() {
        // Mode 0 reports 2 and mode 1 reports 1. Any other value reports -1.
        if (this.decryptMode == 0)
            return 2;
        else if (this.decryptMode == 1)
            return 1;
        else
            return -1;

    }

    public byte [] returnECM(ParsableByteArray data)
            throws ParserException {
        // Read the ECM section header: table id and section length.
        if (data.bytesLeft() < 4) {
            return null;
        }
        // ParsableByteArray.readBytes into a bit array also rewinds the bit array to bit 0, so
        // each call parses its header from the start of the scratch.
        data.readBytes(this.ecmScratch, 4);
        ecmScratch.skipBits(8);
        int cmtable = ecmScratch.readBits(8);
        ecmScratch.skipBits(4);
        // The header layout is 8 skipped bits, an 8-bit table id, 4 skipped bits and a 12-bit
        // length. For example, bytes 00 80 70 2A give table id 128 and length 0x02A = 42.
        int ecmlen = ecmScratch.readBits(12);
        if (cmtable !=128 && cmtable !=129) {
            return null;
        }
        // The 4 header bytes are already consumed when this returns null, so the caller's buffer
        // does not rewind on a short section.
        if (ecmlen > data.bytesLeft()) {
            return null;
        }
        byte [] ecmData = new byte[ecmlen];
        data.readBytes(ecmData, 0, ecmlen);

        return ecmData;
    }

}
