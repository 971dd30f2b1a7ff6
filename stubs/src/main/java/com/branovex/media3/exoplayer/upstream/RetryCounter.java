/* Stand-in for the media3 fork's RetryCounter (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

/**
 * Fork addition: counts the attempts of a load and gives the delay before the next one, growing
 * by a backoff factor up to a maximum. attempt() returns -1 once the attempts are used up.
 */
public final class RetryCounter {

    /** Unlimited retries one second apart (live manifests). */
    public static final RetryCounter DEFAULT_LIVE = new RetryCounter(Integer.MAX_VALUE, 1000, 1f, 1000);

    /** Three attempts, one second apart (VOD segments). */
    public static final RetryCounter DEFAULT_VOD = new RetryCounter(3, 1000);

    public final int maxAttempts;
    public final long initialDelayMs;
    public final float backoffFactor;
    public final long maxDelayMs;
    private int currentAttempt;

    public RetryCounter(int maxAttempts, long delayMs) {
        this(maxAttempts, delayMs, 1f, delayMs);
    }

    public RetryCounter(int maxAttempts, long initialDelayMs, float backoffFactor, long maxDelayMs) {
        this.maxAttempts = maxAttempts;
        this.initialDelayMs = initialDelayMs;
        this.backoffFactor = backoffFactor;
        this.maxDelayMs = maxDelayMs;
    }

    /** A fresh counter with the same settings. */
    public RetryCounter copy() {
        return new RetryCounter(maxAttempts, initialDelayMs, backoffFactor, maxDelayMs);
    }

    /**
     * Counts a failed attempt; returns the delay in ms before the next attempt, or -1 when no
     * attempt is left.
     */
    public synchronized long attempt() {
        if (currentAttempt >= maxAttempts - 1) {
            currentAttempt = Math.max(currentAttempt, maxAttempts);
            return -1L;
        }
        double delay = initialDelayMs * Math.pow(backoffFactor, currentAttempt);
        currentAttempt++;
        return (long) Math.min(delay, (double) maxDelayMs);
    }

    /** 1-based number of the attempt running now. */
    public synchronized int getCurrentAttempt() {
        return Math.min(currentAttempt + 1, maxAttempts);
    }

    public synchronized boolean hasAttemptsLeft() {
        return currentAttempt < maxAttempts - 1;
    }

    public synchronized void reset() {
        currentAttempt = 0;
    }
}
