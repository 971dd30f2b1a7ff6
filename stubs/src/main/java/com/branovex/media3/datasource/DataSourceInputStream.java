/* Stand-in for the media3 fork's DataSourceInputStream (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import com.branovex.media3.common.C;

import java.io.IOException;
import java.io.InputStream;

/** An InputStream over a DataSource; the source is opened on first use (or open()). */
public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByte = new byte[1];

    private boolean opened;
    private boolean closed;
    private long totalBytesRead;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    /** Bytes read so far. */
    public long bytesRead() {
        return totalBytesRead;
    }

    /** Opens the source now instead of on the first read. */
    public void open() throws IOException {
        checkOpened();
    }

    @Override
    public int read() throws IOException {
        int length = read(singleByte);
        return length == -1 ? -1 : (singleByte[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        checkOpened();
        if (length == 0) {
            return 0;
        }
        int bytesRead = dataSource.read(buffer, offset, length);
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            return -1;
        }
        totalBytesRead += bytesRead;
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            dataSource.close();
            closed = true;
        }
    }

    private void checkOpened() throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
    }
}
