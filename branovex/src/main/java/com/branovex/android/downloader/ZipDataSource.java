/*
 * Reads one entry of a local zip archive, addressed as zip:<archive path>!/<entry name>, for
 * example zip:///sdcard/movie.zip!/dash/manifest.mpd. Honours the spec's position and length and
 * reports transfers to its listeners like the other local sources.
 */
package com.branovex.android.downloader;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.datasource.BaseDataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The archive and entry stream stay open from open until close. The transfer is reported as ended
 * only if open reached transferStarted.
 */
public class ZipDataSource extends BaseDataSource {

    private static final String ENTRY_SEPARATOR = "!/";

    @Nullable
    private ZipFile zipFile;
    @Nullable
    private InputStream inputStream;
    @Nullable
    private Uri uri;
    /**
     * Bytes still to deliver, counted down by read, or C.LENGTH_UNSET when neither the spec nor
     * the entry gives a size.
     */
    private long bytesRemaining;
    /**
     * Set only after open fully succeeds, so close calls transferEnded once for each
     * transferStarted and never after a failed open.
     */
    private boolean opened;

    /**
     * @param listener Told about transfers, may be null.
     */
    public ZipDataSource(@Nullable TransferListener listener) {
        super(/* isNetwork= */ false);
        if (listener != null) {
            addTransferListener(listener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        String path = dataSpec.uri.getPath();
        int separator = path == null ? -1 : path.indexOf(ENTRY_SEPARATOR);
        if (separator <= 0 || separator + ENTRY_SEPARATOR.length() >= path.length()) {
            throw new IOException("Not a zip entry URI: " + dataSpec.uri);
        }
        String archive = path.substring(0, separator);
        String entryName = path.substring(separator + ENTRY_SEPARATOR.length());
        try {
            zipFile = new ZipFile(archive);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                throw new IOException("No entry " + entryName + " in " + archive);
            }
            inputStream = zipFile.getInputStream(entry);
            // Skipping comes before sizing, so a position past the end of a stream of unknown size
            // fails here with EOFException.
            skipFully(inputStream, dataSpec.position);
            long size = entry.getSize();
            // A requested length wins over the entry size; with no length, an entry of 1000 bytes
            // opened at position 200 gives 800.
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else if (size >= 0) {
                bytesRemaining = size - dataSpec.position;
                if (bytesRemaining < 0) {
                    throw new EOFException("Position beyond end of entry " + entryName);
                }
            } else {
                bytesRemaining = C.LENGTH_UNSET;
            }
        } catch (IOException e) {
            // Releases the archive and stream on any failure; opened stays false, so a later close
            // reports no transferEnded.
            closeQuietly();
            throw e;
        }
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0 || inputStream == null) {
            return C.RESULT_END_OF_INPUT;
        }
        // The cast cannot overflow, because the minimum is at most the int length.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(bytesRemaining, length);
        int read = inputStream.read(buffer, offset, toRead);
        // With a known size, an early end means the entry is shorter than promised; with an
        // unknown size it is the normal end of input.
        if (read == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new EOFException("Zip entry ended early");
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } finally {
            inputStream = null;
            zipFile = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    private void closeQuietly() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (zipFile != null) {
                zipFile.close();
            }
        } catch (IOException ignored) {
            // already failing
        }
        inputStream = null;
        zipFile = null;
    }

    /**
     * skip may return 0 before the end, so one byte is read to tell a real end from a stall and is
     * counted as skipped.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("Position beyond end of entry");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
