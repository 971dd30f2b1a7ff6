/*
 * Downloads one DownloadChunk to local storage as a media3 Loader task. load skips the network
 * when the target file already exists and marks the chunk cached. Otherwise it streams the
 * DataSource into a ".tmp" file and renames that file to the target. While copying, it updates the
 * chunk and track byte counters, reports progress every 512 KiB for range requests, checks free
 * disk space every 5 MiB, and stops on a cancel or a thread interrupt. cancelLoad, called from
 * another thread, sets a flag, closes both streams and deletes the temporary file. After a text
 * chunk completes, a DownloadInfo record is written.
 */
package com.branovex.sdk.downloader;

import android.support.annotation.NonNull;
import android.util.Log;

import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.utils.IOUtils;
import com.branovex.media3.common.C;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.upstream.Loader;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

class DownloadChunkLoadable implements Loader.Loadable {

    private static final String TAG = "ChunkLoadable";

    /**
     * Static, so directory creation is serialized across every loadable instance.
     */
    private static final Object FILE_LOCK = new Object();

    private static final int BUFFER_SIZE = 4096;

    @NonNull
    private final String downloadId;
    @NonNull
    private final Download download;
    @NonNull
    private final DownloadHandler downloadHandler;
    private final DownloadChunk chunk;
    // the file to work with

    private final File target;
    private final DataSource dataSource;

    /**
     * Volatile because cancelLoad sets it on another thread while the copy loop polls it.
     */
    private volatile boolean isCanceled;
    /**
     * Kept in fields so cancelLoad can close the streams from another thread and unblock a pending
     * read or write.
     */
    private RandomAccessFile raf;

    private DataSourceInputStream input;

    DownloadChunkLoadable(@NonNull DataSource dataSource, @NonNull Download download, @NonNull DownloadChunk chunk, @NonNull DownloadHandler downloadHandler) {
        this.dataSource = dataSource;
        this.downloadId = download.getId();
        this.download = download;
        this.chunk = chunk;
        // chunk.file must be set before this point, because new File(null) throws
        // NullPointerException.
        this.target = new File(chunk.file);
        this.downloadHandler = downloadHandler;
    }

    public DownloadChunk getChunk() {
        return chunk;
    }

    @NonNull
    public String getDownloadId() {
        return downloadId;
    }

    @Override
    public void cancelLoad() {
        // The flag is set before the streams are closed, so the read that ends or fails as a
        // result is treated as a cancel.
        isCanceled = true;

        IOUtils.closeQuietly(input);
        IOUtils.closeQuietly(raf);

        // Only the partial temporary file is removed; a completed target file is left in place.
        File tempFile = new File(chunk.file + ".tmp");
        if (tempFile.exists() && !tempFile.delete()) {
            Log.e(TAG, "Cannot delete the chunk upon cancel: " + tempFile.toString());
        }
    }

    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void load() throws IOException {
        // An existing target counts as complete, because it only appears after a successful
        // rename. Its size becomes bytesRead.
        if (target.exists()) {
            chunk.bytesRead = target.length();
            chunk.started = false;
            chunk.finished = true;
            chunk.cached = true;

        } else {
            File tempFile = new File(chunk.file + ".tmp");
            try {
                loadFromSocket(tempFile);
            } catch (InterruptedException e) {
                // Only a cancel interrupts a load; the loader then reports it as canceled.
                throw new InterruptedIOException();
            }

            // The rename happens only after a full copy, so the target never holds a partial
            // chunk.
            if (!tempFile.renameTo(target)) {
                throw new IOException("Cannot rename " + tempFile.getAbsolutePath() + " to " + target.getAbsolutePath());
            }
        }
    }

    private void loadFromSocket(@NonNull File target) throws IOException, InterruptedException {

        // Cleared so that a later close only touches the streams opened by this call.
        raf = null;
        input = null;

        int reportedbytes = 0;
        int diskCheckBytes = 0;

        final int MIN_REPORT_BYTES = 512 * 1024;
        final int MIN_DISK_CHECK_BYTES = 5 * 1024 * 1024;

        try {
            maybeCreateParent();

            DataSpec dataSpec = chunk.dataSpec();

            try {
                dataSource.open(dataSpec);

            } catch (IOException ioe) {
                Log.e(TAG, "Error while opening " + dataSpec + ": " + ioe.getMessage());
                throw ioe;
            }

            input = new DataSourceInputStream(dataSource);

            byte[] arr = new byte[BUFFER_SIZE];
            int nextBytes;

            // The file offset matches the resource offset. With 4096 bytes already read, writing
            // starts at byte position plus 4096 of the temporary file.
            long position = dataSpec.position;

            raf = new RandomAccessFile(target, "rw");
            raf.seek(position);

            while ((nextBytes = input.read(arr)) > 0) {

                // Cancellation is checked both before and after each write, so at most one buffer
                // is written after a cancel.
                if (isCanceled) {
                    throw new InterruptedException();
                }

                raf.write(arr, 0, nextBytes);
                reportedbytes += nextBytes;
                diskCheckBytes += nextBytes;

                chunk.bytesRead += nextBytes;
                if (chunk.rangeRequest && chunk.track != null) {
                    chunk.track.bytesRead += nextBytes;
                }

                if (isCanceled) {
                    throw new InterruptedException();
                }


                maybeStopDueToInterruption();

                // With 4096-byte reads, a report is sent after 128 full reads (524288 bytes), and
                // then the counter resets to 0.
                if (chunk.rangeRequest && reportedbytes >= MIN_REPORT_BYTES) {
                    downloadHandler.reportProgress(downloadId, reportedbytes, true);
                    reportedbytes = 0;
                }

                if (diskCheckBytes >= MIN_DISK_CHECK_BYTES) { // check every 5 MBytes
                    diskCheckBytes = 0;
                    // Checks free space on the volume that holds the temporary file.
                    if (!DiskSpaceUtils.isEnoughDiskSpaceAvailable(target.getParentFile())) {
                        throw new IOException(DiskSpaceUtils.NOT_ENOUGH_DISK_SPACE_MESSAGE);
                    }
                }
            }

            // A cancel closes the input, which then reads as its end.
            if (isCanceled) {
                throw new InterruptedException();
            }

            chunk.finished = true;

            // Sends the bytes left below the threshold, with the last argument false, unlike the
            // reports sent inside the loop.
            if (chunk.rangeRequest && reportedbytes > 0 && !isCanceled) {
                downloadHandler.reportProgress(downloadId, reportedbytes, false);
            }

            // Only SubtitleTrack entries that are not sideloaded are kept. If none remain, an
            // empty array is written. A null or empty selection is passed through unchanged.
            if (chunk.mediaType == C.TRACK_TYPE_TEXT) {
                // sideloaded subtitle tracks are not stored
                Track[] selectedSubtitleTracks = download.getSelectedSubtitleTracksOriginal();
                if (selectedSubtitleTracks != null && selectedSubtitleTracks.length > 0) {
                    List<Track> trackList = new LinkedList<>();
                    for (Track track : selectedSubtitleTracks) {
                        if (track instanceof SubtitleTrack) {
                            SubtitleTrack subtitleTrack = ((SubtitleTrack) track);
                            if (!subtitleTrack.getSideloaded()) {
                                trackList.add(track);
                            }
                        }
                    }
                    selectedSubtitleTracks = new Track[trackList.size()];
                    trackList.toArray(selectedSubtitleTracks);
                }

                // Stored beside the final file (this.target), where playback looks for it, not the temporary one.
                DownloadInfo.write(this.target.getAbsolutePath(), new int[]{download.getSelectedVideoTrackQualityOriginal()},
                        download.getSelectedAudioTracksOriginal(), selectedSubtitleTracks, download.getSubtitleTracks());
            }
        } finally {
            // Runs on success, failure and cancel alike, so started is always cleared and both
            // streams are closed.
            chunk.started = false;
            IOUtils.closeQuietly(raf);
            IOUtils.closeQuietly(input);
        }
    }

    private void maybeStopDueToInterruption() throws InterruptedException {
        // Thread.interrupted also clears the thread's interrupt flag.
        if (Thread.interrupted()) {
            if (chunk != null) {
                chunk.started = false;
            }
            throw new InterruptedException();
        }
    }

    // Ensure parent directory for a file exists.
    private void maybeCreateParent() throws IOException {
        File parent = target.getParentFile();

        // Testing existence and calling mkdirs under one lock keeps two loaders that share a
        // parent folder from racing between the check and the creation.
        synchronized (FILE_LOCK) {
            if ((parent.exists() || parent.mkdirs())) {
                return;
            }
        }

        throw new IOException("Unable to create folder: " + parent.getAbsolutePath());
    }

    @Override
    public String toString() {
        return downloadId + "::" + chunk.uri;
    }
}
