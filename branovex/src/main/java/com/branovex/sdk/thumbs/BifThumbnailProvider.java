package com.branovex.sdk.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.ThumbnailDataTrack;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.HttpDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The BifThumbnailProvider loads thumbnails from a BIF index. Note, because BIF encodes both
 * the index and the image data into the same file this provider will call the callback onThumbnailLoaded()
 * only once per thumbnail position.
 * <p>
 * BIF Index format:
 * <p>
 * Offset Length Data Type Description
 * 0  8  64-bit char File Format
 * 8  4  32-bit unsigned integer Version
 * 12 4  32-bit unsigned integer Number of Images
 * 16 4  32-bit unsigned integer Timestamp Multiplier
 * 20 44 byte Reserved
 * Index Table
 * 64*?  8  32-bit unsigned integer Timestamp*
 * 4  32-bit unsigned integer Bytes offset from the beginning of the file*
 */
public class BifThumbnailProvider extends BaseThumbnailProvider {
    private static final String TAG = "BifThumbnailProvider";
    @NonNull
    private final Uri sourceUri;
    private final ExecutorService backgroundLoader;
    private final ExecutorService backgroundProvider;
    private final AtomicBoolean loaderInterrupted;
    @NonNull
    private final PlayerControllerContext playerControllerContext;
    /**
     * The last requested thumbnail position
     */
    private long lastRequestedPositionUs = -1;
    /**
     * We keep the last callback in order to be able to continue to do useful work once a partially
     * loaded index is available.
     */
    private Callback lastRequestedCallback;
    private final Object lock = new Object();
    private ThumbnailLoader loader;
    private boolean initialized;
    @Nullable
    private Bif bif;

    public BifThumbnailProvider(@NonNull ThumbnailLoader.Factory loaderFactory, @NonNull PlayerController playerController, @NonNull Uri sourceUri) {
        super(playerController, loaderFactory);
        this.playerControllerContext = new PlayerControllerContext(playerController);
        loader = loaderFactory.create();
        this.sourceUri = sourceUri;
        loaderInterrupted = new AtomicBoolean(false);
        backgroundLoader = Util.newSingleThreadExecutor("Thumbnail-Loader");
        backgroundProvider = Util.newSingleThreadExecutor("Thumbnail-Provider");
    }

    @Override
    public void destroy() {
        super.destroy();
        if (loader != null) {
            loader.dispose();
        }
        backgroundLoader.shutdownNow();
        backgroundProvider.shutdownNow();
        loaderInterrupted.set(true);
    }

    @Override
    public void setLoadingStrategy(@NonNull LoadingStrategy loadingStrategy) {
        // Not supported
    }

    @Override
    public void setRequestQueuePosition(@NonNull RequestQueuePosition queuePosition) {
        // Not supported
    }

    @Override
    public void cancelPendingRequests() {
        // Not supported
    }

    @Nullable
    @Override
    public DownloadableResource[] getDownloadableResources(String remoteManifestUrl, File targetDirectory, Bundle args) {
        try {
            ThumbnailDataTrack thumbnailData = args.getParcelable("com.branovex.thumbnail.data");
            boolean relativeUrl = thumbnailData != null && thumbnailData.isRelativeUrl();
            DownloadableResource[] resources = new DownloadableResource[1];
            resources[0] = new DownloadableResource();
            resources[0].length = -1;
            resources[0].type = 4;
            resources[0].uri = sourceUri;
            resources[0].target = DownloadableResource.createTarget(sourceUri, targetDirectory, remoteManifestUrl, relativeUrl).toString();
            return resources;
        } catch (Exception e) {
            Log.e(TAG, "Error while loading index to generate downloadable resources");
            return null;
        }
    }

    @Override
    public void getThumbnail(long positionUs, Callback callback, int hint) {
        if (!initialized) {
            initializeThumbnails(hint);
        }
        synchronized (lock) {
            if (bif == null || !bif.hasBifEntry(positionUs, hint)) {
                lastRequestedCallback = callback;
                lastRequestedPositionUs = positionUs;
                return;
            }
        }
        backgroundProvider.submit(new Runnable() {
            @Override
            public void run() {
                BifEntry entry = null;
                synchronized (lock) {
                    entry = bif.getBifEntry(positionUs, hint, true);
                }
                if (entry != null) {
                    final long getEntryTimestampUs = entry.timestampUs;
                    final Bitmap data = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
                    if (Thread.interrupted() || loaderInterrupted.get()) {
                        return;
                    }
                    playerControllerContext.handler.post(() -> callback.onThumbnailLoaded(positionUs, getEntryTimestampUs, data));
                }
            }
        });
    }

    private void initializeThumbnails(int hint) {
        initialized = true;
        backgroundLoader.submit(new Runnable() {
            @Override
            public void run() {
                // If our network stack supports streaming we use that, otherwise
                // we use the bytes loading.
                try {
                    if (!loader.isStreamingSupported()) {
                        byte[] data = loader.load(sourceUri);
                        synchronized (lock) {
                            bif = new Bif();
                            bif.load(data, hint);
                        }

                        // As there is now new data loaded, re-trigger the last requested position
                        maybeRetrigger(-1, hint);
                    } else {
                        try (final InputStream data = loader.loadStream(sourceUri)) {
                            synchronized (lock) {
                                bif = new Bif();
                            }
                            bif.load(data, BifThumbnailProvider.this, hint);
                        }
                        // Positions after the last entry are not re-triggered per entry
                        maybeRetrigger(-1, hint);
                    }
                    // Also add all cue points
                    synchronized (lock) {
                        if (bif != null && bif.entries != null) {
                            // Clear before loading, to support possible partial loading
                            clearCuePoints();
                            for (BifEntry bifEntry : bif.entries) {
                                addCuePoint(bifEntry.timestampUs);
                            }
                        }
                    }
                    notifyIndexRefreshed();
                } catch (Exception e) {
                    // Propagate this error to the user.
                    if (playerController != null) {
                        BranovexPlayerException cplE = null;
                        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                            cplE = BranovexPlayerException.createError(1, "Error while downloading thumbnail data.", (HttpDataSource.InvalidResponseCodeException) e);
                        } else if (e instanceof HttpDataSource.HttpDataSourceException) {
                            cplE = BranovexPlayerException.createError(1, "Error while downloading thumbnail data.", (HttpDataSource.HttpDataSourceException) e);
                        } else {
                            cplE = new BranovexPlayerException(1, 24, "Error while downloading thumbnail data.", e);
                        }
                        playerController.getPlayerListeners().fireError(cplE);
                    }
                } finally {
                    backgroundLoader.shutdown();
                }
            }
        });

    }

    @Override
    public Future<ThumbnailResult> getThumbnail(long positionUs, int hint) {
        return getThumbnail(positionUs, hint, 0);
    }

    @Override
    public Future<ThumbnailResult> getThumbnail(long positionUs, int hint, long durationUs) {
        throw new UnsupportedOperationException("getThumbnail Future API is not supported!");
    }

    @Override
    public void getThumbnail(long positionUs, Callback callback, int hint, long durationUs) {
        getThumbnail(positionUs, callback, hint);
    }

    @Override
    protected void maybeLoadCuePoints() {
        // Simply call initialize thumbnails
        if (!initialized) {
            initializeThumbnails(2);
        }
    }

    @Override
    public boolean cancelRequests(long minPositionUs, long maxPositionUs) {
        return false;
    }

    /**
     * Retriggers the thumbnail loading for the last requested position.
     */
    private void maybeRetrigger(long entryTimestampUs, int hint) {
        long positionUs;
        Callback callback;
        synchronized (lock) {
            if (lastRequestedCallback == null || lastRequestedPositionUs < 0) {
                return;
            }
            // Retriggering should happen if either the entry timestamp is negative (e.g. the complete index was loaded
            // or if the index was loaded so far that the last requested position is completed loaded)
            if (entryTimestampUs >= 0 && lastRequestedPositionUs > entryTimestampUs) {
                return;
            }
            positionUs = lastRequestedPositionUs;
            callback = lastRequestedCallback;
            lastRequestedPositionUs = -1;
            lastRequestedCallback = null;
        }
        getThumbnail(positionUs, callback, hint);
    }

    private static class ParsableInputStream {

        private final InputStream input;

        private ParsableInputStream(InputStream input) {
            this.input = input;
        }

        long readLong() throws IOException {
            // Big endian: b & 0xFF converts the byte into an unsigned value and the
            // shift moves it to its position. Bitwise OR combines all bytes into
            // one 64bit number
            return ((long) readByte() & 0xFF) << 56
                    | ((long) readByte() & 0xFF) << 48
                    | ((long) readByte() & 0xFF) << 40
                    | ((long) readByte() & 0xFF) << 32
                    | ((long) readByte() & 0xFF) << 24
                    | ((long) readByte() & 0xFF) << 16
                    | ((long) readByte() & 0xFF) << 8
                    | (long) readByte() & 0xFF;
        }

        private int readByte() throws IOException {
            int result = input.read();
            if (result == -1) {
                throw new IOException("Unexpected end of stream while parsing Bif Data");
            }
            return result;
        }

        int readLittleEndianInt() throws IOException {
            return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24;
        }

        long readLittleEndianUnsignedInt() throws IOException {
            return (readByte() & 0xFFL) | (readByte() & 0xFFL) << 8 | (readByte() & 0xFFL) << 16 | (readByte() & 0xFFL) << 24;
        }

        long skip(int bytes) throws IOException {
            return input.skip(bytes);
        }

        int readBytes(byte[] array, int offset, int length) throws IOException {
            int read = input.read(array, offset, length);
            int allRead = read;
            while (allRead < length && read != -1) {
                read = input.read(array, allRead, length - allRead);
                allRead += read;
            }
            return allRead;
        }

    }

    /**
     * A BIF instance represents a index correlating a timestamp with bytes composing its representation.
     */
    private static class Bif {

        private static final long BIF_MAGIC_NUMBER = -8556195776835216886L;

        private final Object entryAccessLock = new Object();
        private BifEntry[] entries;

        BifEntry getBifEntry(long timestampUs, int hint, boolean waitForData) {
            synchronized (entryAccessLock) {
                if (entries == null) {
                    return null;
                }
                for (int i = 1; i < entries.length; i++) {
                    BifEntry center = entries[i];
                    if (center == null) {
                        // Not loaded yet
                        return null;
                    }
                    if (center.timestampUs >= timestampUs) {
                        int matchedEntry = center.timestampUs == timestampUs ? i : i - 1;
                        if (hint == 1) {
                            matchedEntry = i;
                        } else if (hint == 2) {
                            if (Math.abs(entries[i - 1].timestampUs - timestampUs) > Math.abs(entries[i].timestampUs - timestampUs)) {
                                matchedEntry = i;
                            }
                        }

                        BifEntry result = entries[matchedEntry];
                        if (result == null
                                || (waitForData && result.data == null)) {
                            // Current position was either not loaded yet or
                            // was not yet loaded including data
                            result = null;
                        }
                        return result;
                    }
                }
                if (entries.length > 0) {
                    BifEntry last = entries[entries.length - 1];
                    if (last != null && (!waitForData || last.data != null)) {
                        return last;
                    }
                }
                return null;
            }
        }

        boolean hasBifEntry(long timestampUs, int hint) {
            return getBifEntry(timestampUs, hint, true) != null;
        }

        void load(byte[] data, int hint) throws IOException {
            load(new ByteArrayInputStream(data), null, hint);
        }

        /**
         * Loads the bif data from the input stream.
         */
        public void load(InputStream inputStream, BifThumbnailProvider thiz, int hint) throws IOException {
            ParsableInputStream pi = new ParsableInputStream(inputStream);
            if (pi.readLong() != BIF_MAGIC_NUMBER) {
                throw new IOException("Not a BIF file!");
            }

            // Skip the version
            pi.readLittleEndianInt();

            long images = pi.readLittleEndianUnsignedInt();
            long timestampMultiplier = pi.readLittleEndianUnsignedInt();
            if (timestampMultiplier == 0) {
                timestampMultiplier = 1000; // default
            }

            // skip 44 reserved bytes
            for (int s = 0; s < 44; s++) {
                pi.readByte();
            }
            if (images >= Integer.MAX_VALUE) {
                throw new IOException("Invalid number of images in Bif Data: " + images);
            }
            // read bif index
            List<BifEntry> indexEntries = new ArrayList<>();
            BifEntry previousEntry = null;
            for (int i = 0; i <= images; i++) {
                // scale the time stamp by the multiplier and convert milliseconds to microseconds
                BifEntry newEntry = new BifEntry();
                newEntry.timestampUs = pi.readLittleEndianUnsignedInt() * timestampMultiplier * 1000L;
                newEntry.startOffset = pi.readLittleEndianUnsignedInt();
                if (previousEntry != null) {
                    long length = newEntry.startOffset - previousEntry.startOffset;
                    if (length < 0 || length > Integer.MAX_VALUE) {
                        throw new IOException("Invalid image offsets in Bif Data at index " + i);
                    }
                    // As we read the start, we need to set the end of the previous here.
                    previousEntry.endOffset = newEntry.startOffset;
                }
                if (i < images) {
                    indexEntries.add(newEntry);
                }
                previousEntry = newEntry;
            }
            synchronized (entryAccessLock) {
                entries = indexEntries.toArray(new BifEntry[0]);
            }
            for (int n = 0; n < images; n++) {
                // Load the data for this image
                byte[] data = null;

                BifEntry entry;
                long entryTimestampUs;
                synchronized (entryAccessLock) {
                    entry = entries[n];
                    data = new byte[(int) (entry.endOffset - entry.startOffset)];
                    entryTimestampUs = entry.timestampUs;
                }

                int read = pi.readBytes(data, 0, data.length);
                if (read != data.length) {
                    throw new IOException("Was expecting to read " + data.length + " but got " + read);
                }

                synchronized (entryAccessLock) {
                    entry.data = data;
                }
                if (thiz != null) {
                    thiz.maybeRetrigger(entryTimestampUs, hint);
                }
            }
        }
    }

    /**
     * A single entry in the bif file
     */
    private static class BifEntry {
        long timestampUs;
        long startOffset;
        long endOffset;

        byte[] data;
    }
}
