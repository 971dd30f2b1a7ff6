/*
 * Adapts an already opened DataSource to an InputStream. Each read goes straight to the source,
 * and the number of bytes returned so far is tracked in position. That count lets callers measure
 * how much a parser consumed. The estimated size is only stored, and is -1 when not supplied.
 */
package com.branovex.sdk.downloader;

import androidx.annotation.NonNull;

import com.branovex.media3.datasource.DataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} implementation wrapping a {@link DataSource} instance.
 */
class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final long estimatedSize;
    private byte[] buffer;
    private long position;

    DataSourceInputStream(DataSource dataSource) {
        this(dataSource, -1);
    }

    DataSourceInputStream(DataSource dataSource, long estimatedSize) {
        this.dataSource = dataSource;
        this.estimatedSize = estimatedSize;
    }

    @Override
    public int read() throws IOException {
        // A one-byte buffer is allocated on the first single-byte read and reused afterwards.
        if (buffer == null) {
            buffer = new byte[1];
        }
        int count = dataSource.read(buffer, 0, 1);
        // Any non-positive count from the source is reported as end of stream and leaves position
        // unchanged.
        if (count <= 0) {
            return -1;
        }
        position++;
        // Masking maps the signed byte to 0..255, so a stored 0xFF returns 255 and is not mistaken
        // for end of stream.
        return buffer[0] & 0xff;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // Reads straight into the caller's array without extra buffering and advances position by
        // the count actually read.
        if (length == 0) {
            return 0;
        }
        int count = dataSource.read(buffer, offset, length);
        if (count <= 0) {
            return -1;
        }
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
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
