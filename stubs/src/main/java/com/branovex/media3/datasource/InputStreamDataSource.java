/* Stand-in support for the media3 fork's AssetDataSource and ContentDataSource (com.branovex.media3): shared stream reading. */
package com.branovex.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a local stream that the subclass opens, from the spec's position. */
abstract class InputStreamDataSource extends BaseDataSource {

    @Nullable private InputStream inputStream;
    @Nullable private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    InputStreamDataSource() {
        super(/* isNetwork= */ false);
    }

    /** Opens the stream; returns it and sets nothing else. */
    abstract InputStream openStream(Uri uri) throws IOException;

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        inputStream = openStream(dataSpec.uri);
        long toSkip = dataSpec.position;
        while (toSkip > 0) {
            long skipped = inputStream.skip(toSkip);
            if (skipped <= 0) {
                if (inputStream.read() == -1) {
                    // Stream too short for the start position: this stub throws a plain
                    // EOFException, while media3's asset and content sources throw a
                    // DataSourceException with a position-out-of-range error code.
                    throw new EOFException();
                }
                skipped = 1;
            }
            toSkip -= skipped;
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            // With no length in the spec this stub reports C.LENGTH_UNSET, while media3's asset
            // and content sources work the remaining length out from the stream or file.
            bytesRemaining = C.LENGTH_UNSET;
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0 || inputStream == null) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(bytesRemaining, length);
        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    @Nullable
    public final Uri getUri() {
        return uri;
    }

    @Override
    public final void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
