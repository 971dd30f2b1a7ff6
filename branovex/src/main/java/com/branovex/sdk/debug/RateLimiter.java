/*
 * Contract for a settable bandwidth cap in bits per second.
 */
package com.branovex.sdk.debug;

public interface RateLimiter {
    void setLimit(long limitBitsPerSec);
    long getLimit();
}
