/*
 * Small helpers of the subtitle parser: four-character box codes and UTF-8 decoding.
 */
package com.branovex.sdk.base.subtitles.utilities;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;

public final class Util {

    private Util() {
    }

    /**
     * Returns the int whose bytes, high to low, are the characters of a name of up to four
     * characters, as MP4 box types are written; "payl" gives 0x7061796C.
     */
    public static int getIntegerCodeForString(@NonNull String string) {
        int length = string.length();
        if (length > 4) {
            throw new IllegalArgumentException("More than four characters: " + string);
        }
        int result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result |= string.charAt(i) & 0xFF;
        }
        return result;
    }

    /**
     * Decodes {@code length} bytes from {@code offset} as UTF-8.
     */
    @NonNull
    public static String fromUtf8Bytes(@NonNull byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }
}
