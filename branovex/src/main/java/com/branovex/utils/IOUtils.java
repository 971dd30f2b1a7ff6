/*
 * Stream helpers.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private static final int BUFFER_SIZE = 8 * 1024;

    private IOUtils() {
    }

    /**
     * Closes the closeable, ignoring null and any IOException.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    @NonNull
    public static byte[] toByteArray(@NonNull InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Reads the stream to its end as UTF-8 text; the stream is not closed.
     */
    @NonNull
    public static String toString(@NonNull InputStream input) throws IOException {
        return new String(toByteArray(input), StandardCharsets.UTF_8);
    }
}
