/* Stand-in for the media3 fork's DataSourceUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.io.IOException;
import java.util.Arrays;

/** Helpers for data sources. */
public final class DataSourceUtil {

    private DataSourceUtil() {
    }

    /** Closes the source, ignoring any IOException. */
    public static void closeQuietly(@Nullable DataSource dataSource) {
        try {
            if (dataSource != null) {
                dataSource.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    /** Reads an opened source to its end. */
    public static byte[] readToEnd(DataSource dataSource) throws IOException {
        byte[] data = new byte[1024];
        int length = 0;
        int read = 0;
        while (read != C.RESULT_END_OF_INPUT) {
            if (length == data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            read = dataSource.read(data, length, data.length - length);
            if (read != C.RESULT_END_OF_INPUT) {
                length += read;
            }
        }
        return Arrays.copyOf(data, length);
    }
}
