/* Stand-in for the media3 fork's CodecSpecificDataUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import java.util.Collections;
import java.util.List;

/** Builds codec initialization data. */
public final class CodecSpecificDataUtil {

    private CodecSpecificDataUtil() {
    }

    /** CEA-708 initialization data: one byte, 1 for a 16:9 picture and 0 for 4:3. */
    public static List<byte[]> buildCea708InitializationData(boolean isWideAspectRatio) {
        return Collections.singletonList(new byte[] {(byte) (isWideAspectRatio ? 1 : 0)});
    }
}
