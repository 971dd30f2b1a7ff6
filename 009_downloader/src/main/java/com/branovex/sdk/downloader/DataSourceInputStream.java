/*
 * Adapts an ExoPlayer DataSource to an InputStream and counts the bytes read, so the manifest
 * parser can read it and its size can be taken afterwards. estimatedSize is only stored and
 * returned.
 */
package com.branovex.sdk.downloader;

import android.support.annotation.NonNull;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

class DataSourceInputStream extends InputStream {
    private final DataSource dataSource;
    private final long estimatedSize;

    private long position;
    private byte[] buffer;

    DataSourceInputStream(DataSource dataSource) {
        this(dataSource, -1);
    }

    DataSourceInputStream(DataSource dataSource, long estimatedSize) {
        this.dataSource = dataSource;
        this.estimatedSize = estimatedSize;
    }

    @Override
    public int read() throws IOException {
        if (buffer == null) {
            buffer = new byte[1];
        }

        // Reuses a one-byte buffer; any result of zero or less, including the source's
        // end-of-input value, is returned as -1.
        final int r = dataSource.read(buffer, 0, 1);
        if (r <= 0) {
            return -1;
        }
        // Position grows only by bytes actually delivered, so after parsing getPosition gives the
        // total consumed.
        position++;
        return buffer[0] & 0xFF;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 without reading, as the InputStream contract requires.
        if (len == 0) {
            return 0;
        }
        final int r = dataSource.read(b, off, len);
        if (r <= 0) {
            return -1;
        }

        position += r;
        return r;
    }

    @Override
    public void close() throws IOException {
        // Closes the source; ChunkProviderHandler also closes it in its finally block.
        dataSource.close();
        super.close();
    }

    public long getPosition() {
        return position;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }
}
