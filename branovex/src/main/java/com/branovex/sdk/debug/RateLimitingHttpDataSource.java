/*
 * Wraps an HTTP data source and slows reads so that throughput stays near the cap given by a
 * RateLimiter. After each read it compares the bits read since the window start with the bits the
 * cap allows in the elapsed time and sleeps the difference, at most 500 ms per call; larger debts
 * on reads over 1024 bytes are paid by caching the bytes and handing them out in slices, one sleep
 * per slice. Transfer callbacks go through the shared RateLimitTransferListener, which is flushed
 * at open, after reads whose sleep finished, and at close, so byte reports follow the sleeps. The
 * window restarts every 128 KiB.
 */
package com.branovex.sdk.debug;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.branovex.logutils.Log;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.datasource.HttpRedirectListener;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.common.util.Clock;

import java.util.List;
import java.util.Map;

class RateLimitingHttpDataSource implements HttpDataSource {

    private static final String TAG = "RateLimit";
    private static final long MILLIS_PER_SECOND = 1000L;

    @NonNull
    private final HttpDataSource delegate;

    @NonNull
    private RateLimiter rateLimiter;

    private RateLimitTransferListener listener;

    private final Clock clock;

    /**
     * Bytes delivered in the current window, including bytes handed out from the delay cache;
     * reset at open, at close and every 128 KiB.
     */
    private long totalBytesRead;


    /**
     * Cap in bits per millisecond; integer division makes any limit below 1000 bits/s give 0,
     * which getDelayTime treats as no limit. Example: 8,000,000 bits/s gives 8000.
     */
    private long getRatePerMillis() {
        return rateLimiter.getLimit() / MILLIS_PER_SECOND;
    }

    RateLimitingHttpDataSource(@NonNull HttpDataSource delegate, @NonNull RateLimiter rateLimiter,
                               RateLimitTransferListener listener) {
        this.delegate = delegate;
        this.rateLimiter = rateLimiter;
        this.listener = listener;
        this.clock = Clock.DEFAULT;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listener.addTransferListener(transferListener);
    }

    /**
     * Longest single sleep in ms, and the length of debt each cached slice pays for when a larger
     * delay is split.
     */
    private static final long MAX_DELAY = 500;
    /**
     * Reads of this many bytes or fewer are never split into slices, only delayed by at most
     * MAX_DELAY.
     */
    private static final int MIN_DELAY_BYTES = 1024;

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // A new request starts a fresh byte count; the window's start time is set by
        // onTransferStart on the listener.
        totalBytesRead = 0;
        long open = delegate.open(dataSpec);
        // Start callbacks queued while the delegate opened are forwarded once open returns; if
        // open throws they stay queued.
        listener.fireStartEvents();
        return open;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // Check if we have delay payload cached
        int delayChunkResponse = createDelayChunkResponse(buffer, offset, readLength);
        // A slice served from the cache is returned without touching the delegate, which is read
        // again only once the cache is drained or close has cleared the slice size.
        if (delayChunkResponse >= 0) {
            return delayChunkResponse;
        }

        int read = delegate.read(buffer, offset, readLength);

        // Stays true unless a sleep was interrupted; then the queued byte events are not fired now
        // and remain queued.
        boolean reportResult = true;
        if (read > 0) {
            // We got some bytes - first we should find out how many bytes
            // we should have gotten. This is elapsed time since open times
            // the rate limit
            long delay = getDelayTime(totalBytesRead + read);

            // Small debts, and small reads with any debt, are paid by sleeping here for at most
            // MAX_DELAY. Example: at 8000 bits/ms, 100,000 bytes in the window after 40 ms gives
            // 800,000 / 8000 - 40 = 60 ms of sleep.
            if (delay <= MAX_DELAY || read <= MIN_DELAY_BYTES) {
                reportResult = maybeDelay(delay);
            } else {
                if (read > MIN_DELAY_BYTES) {
                    // The delay is more than MAX_DELAY so we convert this to delaying the chunk
                    if (delayCache.length < read) {
                        delayCache = new byte[read];
                    }
                    System.arraycopy(buffer, offset, delayCache, 0, read);
                    delayCacheSize = read;
                    delayChunksOffset = 0;

                    // One slice per full MAX_DELAY of debt. Example: a 1600 ms delay on a
                    // 4096-byte read gives 3 slices of 1365 bytes, and the 1 byte left over is
                    // served as a fourth, shorter slice.
                    delayChunks = (int) (delay / MAX_DELAY);
                    delayChunksSize = read / delayChunks;
                    // Happens when the read is smaller than the slice count, e.g. 1500 bytes with
                    // a delay of at least 750,500 ms; the read then falls through and is returned
                    // whole without any sleep.
                    if (delayChunksSize == 0) {
                        Log.e(TAG, "Rate limit chunk size 0. Can not delay this!");
                    } else {
                        // Signal to the player that data was delivered
                        listener.prepareDelayedChunkEvents();
                        // The first slice is copied back into the caller's buffer from the cache;
                        // totalBytesRead grows per slice there, not here.
                        return createDelayChunkResponse(buffer, offset, readLength);
                    }
                }
            }

            // Reached by reads that were delayed directly or not at all, and by the zero-slice
            // case.
            totalBytesRead += read;
            maybeResetCounters();
        }

        if (reportResult) {
            listener.fireBytesEvents();
        }
        return read;
    }

    private byte[] delayCache = new byte[8192];
    private int delayCacheSize;
    private int delayChunks;
    private int delayChunksSize;
    private int delayChunksOffset;

    /**
     * Copies the next slice, capped by readLength when it is positive, counts it, then sleeps for
     * the remaining debt up to MAX_DELAY before reporting it through the captured template event.
     * Returns -1 when no slice is pending because the slice size is 0 or the cache is drained.
     */
    private int createDelayChunkResponse(byte[] buffer, int offset, int readLength) {
        int read = Math.min(delayChunksSize, delayCacheSize - delayChunksOffset);
        if (readLength > 0) {
            read = Math.min(readLength, read);
        }
        if (read > 0) {
            System.arraycopy(delayCache, delayChunksOffset, buffer, offset, read);
            totalBytesRead += read;
            delayChunks--;
            delayChunksOffset += read;
            long delay = Math.min(MAX_DELAY, getDelayTime(totalBytesRead));
            if (maybeDelay(delay)) {
                // Reported only if the sleep completed; an interrupted sleep still returns the
                // data but sends no callback.
                listener.fireDelayedChunkEvent(read);
            }
            maybeResetCounters();
            return read;
        }
        return -1;
    }

    private void maybeResetCounters() {
        // Restart the measurement window every 128 KiB
        if (totalBytesRead >= 131072L) {
            totalBytesRead = 0;
            listener.openTimeMs = clock.elapsedRealtime();
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        totalBytesRead = 0;
        delegate.close();

        // With the slice size at 0, createDelayChunkResponse returns -1, so any cached slices not
        // yet delivered are never served.
        delayChunksSize = 0;
        // End callbacks queued while the delegate closed are forwarded afterwards; if close throws
        // they are not forwarded here.
        listener.fireEndEvents();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        delegate.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        delegate.clearAllRequestProperties();
    }

    @Override
    public int getResponseCode() {
        return delegate.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void setRedirectListener(HttpRedirectListener listener) {
        delegate.setRedirectListener(listener);
    }

    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    private boolean maybeDelay(long delayTime) {
        // Sleeps at most MAX_DELAY; returns true when there was nothing to wait for or the sleep
        // finished, and false when interrupted, after restoring the thread's interrupt flag for
        // callers further up.
        if (delayTime > 0) {
            try {
                long delay = Math.min(delayTime, MAX_DELAY);
                Thread.sleep(delay);
                return true;
            } catch (InterruptedException ignored) {
                Log.w(TAG, "Download delay interrupted");
                Thread.currentThread().interrupt();
            }
            return false;
        }
        return true;
    }

    /**
     * Delay is bits read divided by allowed bits per ms, minus ms elapsed since the window start;
     * it is negative when ahead of the cap, which maybeDelay treats as no wait. Returns 0 when the
     * cap rounds to 0 or nothing was read.
     */
    private long getDelayTime(long bytesRead) {
        long ratePerMillis = getRatePerMillis();
        if (ratePerMillis <= 0 || bytesRead <= 0) {
            return 0;
        }
        long time = clock.elapsedRealtime() - listener.openTimeMs;
        // Turn the bytes read into bits
        long totalBitRead = bytesRead * 8;
        // The time these should have taken, less the elapsed time (also when no time has elapsed)
        long delay = (long) (totalBitRead / (double) ratePerMillis - time);
        return delay;
    }
}
