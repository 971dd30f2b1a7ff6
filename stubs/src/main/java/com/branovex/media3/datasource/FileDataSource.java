/* Stand-in for the media3 fork's FileDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a local file (file: URI or plain path) from the spec's position. */
public final class FileDataSource extends BaseDataSource {

    /** Thrown when the file can't be opened or read. */
    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(@Nullable String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

    /** Makes FileDataSources. */
    public static final class Factory implements DataSource.Factory {
        @Nullable
        private TransferListener listener;

        public Factory() {
        }

        public Factory setListener(@Nullable TransferListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public FileDataSource createDataSource() {
            FileDataSource dataSource = new FileDataSource();
            if (listener != null) {
                dataSource.addTransferListener(listener);
            }
            return dataSource;
        }
    }

    @Nullable private RandomAccessFile file;
    @Nullable private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public FileDataSource() {
        super(/* isNetwork= */ false);
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        String path = dataSpec.uri.getPath();
        if (path == null) {
            throw new FileDataSourceException("No path in " + dataSpec.uri, null);
        }
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET
                    ? file.length() - dataSpec.position : dataSpec.length;
        } catch (IOException e) {
            throw new FileDataSourceException(e.getMessage(), e);
        }
        if (bytesRemaining < 0) {
            throw new FileDataSourceException("Position beyond end of file", null);
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0 || file == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int read;
        try {
            read = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
        } catch (IOException e) {
            throw new FileDataSourceException(e.getMessage(), e);
        }
        if (read > 0) {
            bytesRemaining -= read;
            bytesTransferred(read);
        }
        return read == -1 ? C.RESULT_END_OF_INPUT : read;
    }

    @Override
    @Nullable
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e.getMessage(), e);
        } finally {
            file = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
