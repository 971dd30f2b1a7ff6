/* Stand-in for the media3 fork's TsUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

/** Transport stream helpers. */
public final class TsUtil {

    /** The sync byte that starts every 188-byte packet. */
    public static final int TS_SYNC_BYTE = 0x47;

    private TsUtil() {
    }

    /** Position of the first sync byte in [startPosition, limitPosition), or limitPosition. */
    public static int findSyncBytePosition(byte[] data, int startPosition, int limitPosition) {
        int position = startPosition;
        while (position < limitPosition && data[position] != TS_SYNC_BYTE) {
            position++;
        }
        return position;
    }

    /**
     * The 33-bit PCR base of the packet at {@code packetStart} if it belongs to {@code pcrPid} and
     * carries one, else -1.
     */
    static long readPcrFromPacket(byte[] data, int packetStart, int packetEnd, int pcrPid) {
        if (packetEnd - packetStart < 12 || data[packetStart] != TS_SYNC_BYTE) {
            return -1;
        }
        int pid = ((data[packetStart + 1] & 0x1F) << 8) | (data[packetStart + 2] & 0xFF);
        if (pid != pcrPid) {
            return -1;
        }
        boolean adaptationField = (data[packetStart + 3] & 0x20) != 0;
        if (!adaptationField) {
            return -1;
        }
        int adaptationFieldLength = data[packetStart + 4] & 0xFF;
        if (adaptationFieldLength < 7 || (data[packetStart + 5] & 0x10) == 0) {
            return -1;
        }
        int p = packetStart + 6;
        return ((data[p] & 0xFFL) << 25) | ((data[p + 1] & 0xFFL) << 17) | ((data[p + 2] & 0xFFL) << 9)
                | ((data[p + 3] & 0xFFL) << 1) | ((data[p + 4] & 0xFFL) >> 7);
    }
}
