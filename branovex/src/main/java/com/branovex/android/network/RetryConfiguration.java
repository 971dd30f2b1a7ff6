/*
 * How often and how fast a failed load is tried again: the number of attempts (the first one
 * included), the delay before the first retry, the factor by which each further delay grows and
 * a fuzz factor that spreads the delays of many players apart. toCounter() turns it into the
 * RetryCounter the loaders count their attempts with. For licence requests it also decides which
 * failures are worth a retry at all (retryCode, retryException). Immutable and Parcelable, so it
 * travels inside a NetworkConfiguration.
 */
package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.upstream.RetryCounter;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

public final class RetryConfiguration implements Parcelable {

    /**
     * DRMtoday error code of a licence request that failed without a more specific reason (no
     * usable answer from the server); the only code retried.
     */
    private static final int RETRYABLE_DRMTODAY_CODE = 4;

    private static final Random RANDOM = new Random();

    /**
     * Three attempts one second apart.
     */
    public static final RetryConfiguration DEFAULT_VOD_CONFIGURATION = new Builder().get();

    /**
     * A single attempt.
     */
    public static final RetryConfiguration DEFAULT_NO_RETRIES_CONFIGURATION = new Builder().maxAttempts(1).get();

    public static final Creator<RetryConfiguration> CREATOR = new Creator<RetryConfiguration>() {
        @Override
        public RetryConfiguration createFromParcel(Parcel in) {
            return new RetryConfiguration(in.readInt(), in.readLong(), in.readFloat(), in.readFloat());
        }

        @Override
        public RetryConfiguration[] newArray(int size) {
            return new RetryConfiguration[size];
        }
    };

    /**
     * Total number of attempts, the first one included.
     */
    public final int maxAttempts;
    /**
     * Delay before the first retry in ms.
     */
    public final long baseDelayMs;
    /**
     * Each further delay is the previous one times this factor.
     */
    public final float backoffFactor;
    /**
     * The base delay of a counter is moved at random by up to this fraction of it, e.g. 0.1 gives
     * 90 to 110 ms for a base delay of 100 ms.
     */
    public final float fuzzFactor;

    private RetryConfiguration(int maxAttempts, long baseDelayMs, float backoffFactor, float fuzzFactor) {
        this.maxAttempts = maxAttempts;
        this.baseDelayMs = baseDelayMs;
        this.backoffFactor = backoffFactor;
        this.fuzzFactor = fuzzFactor;
    }

    /**
     * A new counter at its first attempt. Each counter draws its own fuzzed base delay.
     */
    @NonNull
    public RetryCounter toCounter() {
        long delayMs = baseDelayMs;
        if (fuzzFactor > 0) {
            delayMs = Math.max(0, Math.round(baseDelayMs * (1 + fuzzFactor * (2 * RANDOM.nextDouble() - 1))));
        }
        return new RetryCounter(maxAttempts, delayMs, backoffFactor, Long.MAX_VALUE);
    }

    /**
     * Whether a licence request that failed with the given DRMtoday error code is tried again.
     * Only the code of an unspecific acquisition failure is; answers such as "not authorized" or
     * "key not found" would come again.
     */
    public boolean retryCode(int drmTodayErrorCode) {
        return drmTodayErrorCode == RETRYABLE_DRMTODAY_CODE;
    }

    /**
     * Whether a failed request is tried again because of its exception: true when the exception
     * or one of its causes is a network failure (timeout, refused or reset connection, unknown
     * host).
     */
    public boolean retryException(@Nullable Exception exception) {
        Throwable t = exception;
        while (t != null) {
            if (t instanceof SocketTimeoutException
                    || t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof SocketException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxAttempts);
        dest.writeLong(baseDelayMs);
        dest.writeFloat(backoffFactor);
        dest.writeFloat(fuzzFactor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RetryConfiguration that = (RetryConfiguration) o;
        return maxAttempts == that.maxAttempts
                && baseDelayMs == that.baseDelayMs
                && Float.compare(backoffFactor, that.backoffFactor) == 0
                && Float.compare(fuzzFactor, that.fuzzFactor) == 0;
    }

    @Override
    public int hashCode() {
        int result = maxAttempts;
        result = 31 * result + Long.hashCode(baseDelayMs);
        result = 31 * result + Float.floatToIntBits(backoffFactor);
        result = 31 * result + Float.floatToIntBits(fuzzFactor);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "RetryConfiguration{maxAttempts=" + maxAttempts
                + ", baseDelayMs=" + baseDelayMs
                + ", backoffFactor=" + backoffFactor
                + ", fuzzFactor=" + fuzzFactor + '}';
    }

    /**
     * Starts from three attempts, 1000 ms base delay, backoff factor 1 and no fuzz.
     */
    public static final class Builder {
        private int maxAttempts = 3;
        private long baseDelayMs = 1000;
        private float backoffFactor = 1f;
        private float fuzzFactor = 0f;

        @NonNull
        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        @NonNull
        public Builder baseDelayMs(long baseDelayMs) {
            this.baseDelayMs = baseDelayMs;
            return this;
        }

        @NonNull
        public Builder backoffFactor(float backoffFactor) {
            this.backoffFactor = backoffFactor;
            return this;
        }

        @NonNull
        public Builder fuzzFactor(float fuzzFactor) {
            this.fuzzFactor = fuzzFactor;
            return this;
        }

        @NonNull
        public RetryConfiguration get() {
            return new RetryConfiguration(maxAttempts, baseDelayMs, backoffFactor, fuzzFactor);
        }
    }
}
