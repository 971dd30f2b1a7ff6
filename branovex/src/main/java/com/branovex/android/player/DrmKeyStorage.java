/*
 * What the key store keeps for one offline licence: the key set id that restores the keys, and,
 * when the licence server reported its time, the timing needed to tell later whether the licence
 * is still valid: the offset between the local clock and the server's, the time (server clock,
 * milliseconds) until which the keys are valid, and the wall-clock and elapsed-realtime moments
 * the record was made. A record without timing information has 0 in the timing fields.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * A stored offline licence.
 */
public final class DrmKeyStorage {

    @NonNull
    public final byte[] keySetId;
    /**
     * Local time minus server time, in milliseconds.
     */
    public final long serverToLocalOffsetMs;
    /**
     * Server time in milliseconds until which the keys are valid; Long.MAX_VALUE for no limit,
     * 0 when unknown.
     */
    public final long keyValidUntilMs;
    /**
     * Local wall-clock time at which the record was made.
     */
    public final long storedAtTimeMs;
    /**
     * SystemClock.elapsedRealtime() at which the record was made.
     */
    public final long storedAtElapsedRealtimeMs;
    /**
     * Flags of the record; 0 for none.
     */
    public final byte flags;

    public DrmKeyStorage(@NonNull byte[] keySetId, long serverToLocalOffsetMs, long keyValidUntilMs,
                         long storedAtTimeMs, long storedAtElapsedRealtimeMs, byte flags) {
        this.keySetId = keySetId;
        this.serverToLocalOffsetMs = serverToLocalOffsetMs;
        this.keyValidUntilMs = keyValidUntilMs;
        this.storedAtTimeMs = storedAtTimeMs;
        this.storedAtElapsedRealtimeMs = storedAtElapsedRealtimeMs;
        this.flags = flags;
    }

    /**
     * A record with the key set id only.
     */
    public DrmKeyStorage(@NonNull byte[] keySetId) {
        this(keySetId, 0, 0, 0, 0, (byte) 0);
    }

    /**
     * A record with the key set id only, for licences whose server reported no time.
     */
    @NonNull
    public static DrmKeyStorage createWithoutTimingInfo(@NonNull byte[] keySetId) {
        return new DrmKeyStorage(keySetId);
    }
}
