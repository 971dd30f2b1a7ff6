package com.branovex.sdk.thumbs;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * This implementation allows to cache the delegate results on the local disk. It
 * creates a {@link java.security.MessageDigest} and performs an MD5 on the request
 * URI that is used as the result file name.
 */
public class CachedThumbnailLoader implements ThumbnailLoader {

    private static final String TAG = "CachedThumbnailLoader";

    private final List<File> cachedData = new ArrayList<>();
    @NonNull
    private final ThumbnailLoader delegate;
    private final boolean cleanOnDispose;
    private final File cacheDir;

    /**
     * Creates a new instance that uses a cache directory in the app internal memory.
     *
     * @param delegate       the delegate that is used to load or stream the thumbnail data
     * @param cleanOnDispose whether all cache files should be removed once {@link #dispose()} is called.
     */
    public CachedThumbnailLoader(@NonNull ThumbnailLoader delegate, boolean cleanOnDispose) {
        this(delegate, new File(PlayerSDK.getContext().getCacheDir(), "thumbnail-cache"), cleanOnDispose);
    }

    /**
     * Creates a new instance that uses the given cache directory.
     *
     * @param delegate       the delegate that is used to load or stream the thumbnail data
     * @param cacheDir       the cache directory that should be used. The directory will be created
     *                       when the first cache file is requested if it does not exist yet.
     * @param cleanOnDispose whether all cache files should be removed once {@link #dispose()} is called.
     */
    public CachedThumbnailLoader(@NonNull ThumbnailLoader delegate, @NonNull File cacheDir, boolean cleanOnDispose) {
        if (delegate == null) {
            throw new NullPointerException("NULL delegate not permitted");
        }
        this.delegate = delegate;
        this.cacheDir = cacheDir;
        this.cleanOnDispose = cleanOnDispose;
    }

    @Override
    public boolean isStreamingSupported() {
        return delegate.isStreamingSupported();
    }

    @Override
    public InputStream loadStream(Uri uri) throws Exception {
        final File cachedFile = getCacheFile(uri);
        if (cachedFile.exists()) {
            return new BufferedInputStream(new FileInputStream(cachedFile));
        }
        return new CachingInputStream(delegate.loadStream(uri), cachedFile);
    }

    @Override
    public byte[] load(Uri uri) throws Exception {
        // Closing keeps a fully read cache file, writes it out and closes the delegate's source.
        try (InputStream stream = loadStream(uri)) {
            return IOUtils.toByteArray(stream);
        }
    }


    /**
     * This method creates the cache key from the request URI.
     * This method uses {@link MessageDigest#getInstance(String)} to create a MD5
     * key.
     *
     * @param uri the request url
     * @return the cache key that will be appended to the {@link #cacheDir}
     */
    @NonNull
    protected String getCacheKey(String uri) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(uri.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                hexString.append(Integer.toHexString(0xFF & digestByte));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(uri.hashCode());
        }
    }

    @NonNull
    private File getCacheFile(Uri uri) {
        final String cacheKey = getCacheKey(uri.toString());
        synchronized (cachedData) {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            final File file = new File(cacheDir, cacheKey);
            if (!cachedData.contains(file)) {
                cachedData.add(file);
            }
            return file;
        }
    }

    @Override
    public void dispose() {
        delegate.dispose();
        if (cleanOnDispose) {
            synchronized (cachedData) {
                for (File file : cachedData) {
                    tryToDeleteFile(file);
                }
            }
        }
    }

    private static void tryToDeleteFile(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            if (!file.delete()) {
                Log.w(TAG, "Unable to delete cache file " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while deleting cache file " + file.getAbsolutePath());
        }

    }

    private static class CachingInputStream extends InputStream {
        private final InputStream input;
        private final File file;
        private final byte[] buffer = new byte[4096];
        private OutputStream outputStream;
        private File tempFile;
        // True once the input reported end of stream. Only then the
        // cache file is kept on close
        private boolean isDelegateEos;

        CachingInputStream(@NonNull InputStream input, @NonNull File file) {
            this.input = input;
            this.file = file;
        }

        OutputStream out() throws IOException {
            if (outputStream == null) {
                tempFile = File.createTempFile(file.getName() + ".part", null, file.getParentFile());
                outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            }
            return outputStream;
        }

        @Override
        public int read(@NonNull byte[] b) throws IOException {
            try {
                int r = input.read(b);
                if (r != -1) {
                    out().write(b, 0, r);
                } else {
                    isDelegateEos = true;
                }
                return r;
            } catch (IOException e) {
                throw handleError(e);
            }
        }

        @Override
        public int read(@NonNull byte[] b, int off, int len) throws IOException {
            try {
                int r = input.read(b, off, len);
                if (r != -1) {
                    out().write(b, off, r);
                } else {
                    isDelegateEos = true;
                }
                return r;
            } catch (IOException e) {
                throw handleError(e);
            }
        }

        @Override
        public int read() throws IOException {
            try {
                int r = input.read();
                if (r != -1) {
                    out().write(r);
                } else {
                    isDelegateEos = true;
                }
                return r;
            } catch (IOException e) {
                throw handleError(e);
            }
        }

        @Override
        public long skip(long n) throws IOException {
            try {
                long read = 0;
                // Skipped data is read through the buffer so that it is written to the cache as well
                int got = input.read(buffer, 0, (int) Math.min(buffer.length, n - read));
                while (got != -1) {
                    out().write(buffer, 0, got);
                    read += got;
                    if (read == n) {
                        break;
                    } else if (read > n) {
                        throw new IOException("Error while skipping data. Was trying to skip " + n + " but skipped " + read);
                    }
                    got = input.read(buffer, 0, (int) Math.min(buffer.length, n - read));
                }

                if (got == -1) {
                    isDelegateEos = true;
                }

                return read;
            } catch (IOException e) {
                throw handleError(e);
            }
        }

        private IOException handleError(IOException e) throws IOException {
            IOUtils.closeQuietly(outputStream);
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            return e;
        }

        @Override
        public void close() throws IOException {
            super.close();
            input.close();
            IOUtils.closeQuietly(outputStream);
            if (tempFile != null) {
                if (!isDelegateEos || !tempFile.renameTo(file)) {
                    tryToDeleteFile(tempFile);
                }
            }
        }
    }

}
