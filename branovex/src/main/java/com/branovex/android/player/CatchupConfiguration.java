/*
 * Holds the live catchup settings: a mode (none, playback speedup or seeking), the position the
 * thresholds are measured from, three millisecond thresholds, a speed factor and a flag for
 * seeking after segment download errors. Instances come from the nested Builder, whose speed() and
 * seek() validate the thresholds before storing them, and get() copies the builder state into the
 * private constructor. The class is Parcelable and writes the enums as ordinals, followed by the
 * numbers and the flag, in one fixed order that the Parcel constructor reads back. equals and
 * hashCode cover all seven fields, so two configurations built with the same arguments compare
 * equal.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class CatchupConfiguration implements Parcelable {
    /**
     * Built without calling none(), speed() or seek(), so it has type NONE, all thresholds 0,
     * speedCoefficient 0 (the builder's field default, not the 1 that none() sets) and
     * seekOnDownloadError false.
     */
    public static CatchupConfiguration DEFAULT = new Builder(TimeReference.MEDIA_END).get();

    /**
     * NONE disables catchup, SPEED raises the playback rate and SEEK jumps forward; each
     * constant's ordinal is what gets parceled and hashed, so reordering the constants changes the
     * encoded value.
     */
    public enum Type {
        NONE, SPEED, SEEK,
    }

    /**
     * What reference do the time thresholds use in case of catchup during live playback?
     */
    public enum TimeReference {
        /**
         * The catchup poller measures the distance against the player's buffered position.
         */
        BUFFER_AHEAD,
        /**
         * The catchup poller measures the distance against the player's duration.
         */
        MEDIA_END
    }

    public final Type type;
    public final TimeReference timeReference;
    /**
     * Distance from the reference at or below which a speedup stops; in SEEK mode it is also how
     * far behind the reference a catchup seek lands. It can be 0 only outside SEEK mode.
     */
    public final long lowerTimeThresholdMs;
    /**
     * Distance beyond which catchup starts; speed() and seek() both require it to be greater than
     * the lower threshold.
     */
    public final long upperTimeThresholdMs;
    /**
     * Used only in SPEED mode; 0 disables it, and any other value must be greater than the upper
     * threshold.
     */
    public final long fallbackTimeThresholdMs;
    /**
     * Set to 1 by none() and seek(), and to at least 1 by speed().
     */
    public final float speedCoefficient;
    /**
     * The only non-final field; the catchup manager's load error handler reads it to decide
     * whether to seek back after a failed segment download.
     */
    public boolean seekOnDownloadError;

    private CatchupConfiguration(Type type, TimeReference timeReference, long lowerTimeThresholdMs, long upperTimeThresholdMs, long fallbackTimeThresholdMs, float speedCoefficient, boolean seekOnDownloadError) {
        this.type = type;
        this.timeReference = timeReference;
        this.lowerTimeThresholdMs = lowerTimeThresholdMs;
        this.upperTimeThresholdMs = upperTimeThresholdMs;
        this.fallbackTimeThresholdMs = fallbackTimeThresholdMs;
        this.speedCoefficient = speedCoefficient;
        this.seekOnDownloadError = seekOnDownloadError;
    }

    // Parcelable boilerplate

    protected CatchupConfiguration(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; enums come back by
        // indexing values() with the written ordinal, so an ordinal outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        type = CatchupConfiguration.Type.values()[in.readInt()];
        timeReference = CatchupConfiguration.TimeReference.values()[in.readInt()];
        lowerTimeThresholdMs = in.readLong();
        upperTimeThresholdMs = in.readLong();
        fallbackTimeThresholdMs = in.readLong();
        speedCoefficient = in.readFloat();
        // The flag travels as an int: 1 is read as true and any other value as false.
        seekOnDownloadError = in.readInt() == 1;
    }

    public static final Creator<CatchupConfiguration> CREATOR = new Creator<CatchupConfiguration>() {
        @Override
        public CatchupConfiguration createFromParcel(Parcel in) {
            return new CatchupConfiguration(in);
        }

        @Override
        public CatchupConfiguration[] newArray(int size) {
            return new CatchupConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "CatchupConfiguration "
                + "type=" + type
                + "timeReference=" + timeReference
                + ", lowerTimeThresholdMs=" + lowerTimeThresholdMs
                + ", upperTimeThresholdMs=" + upperTimeThresholdMs
                + ", fallbackTimeThresholdMs=" + fallbackTimeThresholdMs
                + ", speedCoefficient=" + speedCoefficient
                + ", seekOnDownloadError=" + seekOnDownloadError;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order here defines the parcel layout: two ordinals, three longs, one float and one
        // int flag.
        dest.writeInt(type.ordinal());
        dest.writeInt(timeReference.ordinal());
        dest.writeLong(lowerTimeThresholdMs);
        dest.writeLong(upperTimeThresholdMs);
        dest.writeLong(fallbackTimeThresholdMs);
        dest.writeFloat(speedCoefficient);
        dest.writeInt(seekOnDownloadError ? 1 : 0);
    }

    public static class Builder {

        /**
         * Starts as NONE; the numeric fields keep Java's zero defaults until none(), speed() or
         * seek() sets them.
         */
        private Type type = Type.NONE;
        /**
         * Final, so a builder keeps the reference it was created with, and only a new builder can
         * change it.
         */
        private final TimeReference timeReference;
        private long lowerTimeThresholdMs;
        private long upperTimeThresholdMs;
        private long fallbackTimeThresholdMs;
        private float speedCoefficient;
        /**
         * Boxed so the setter can take a Boolean; it is unboxed when get() passes it to the
         * constructor.
         */
        private Boolean seekOnDownloadError;

        public Builder(@NonNull TimeReference timeReference) {
            this.timeReference = timeReference;
            this.seekOnDownloadError = false;
        }

        /**
         * Copies every field, so a mode method called on the copy changes only what that method
         * sets. For example, seek() on a copy of a SPEED configuration clears the fallback
         * threshold and sets the coefficient back to 1, while seekOnDownloadError is kept.
         */
        public Builder(CatchupConfiguration cfg) {
            this.type = cfg.type;
            this.timeReference = cfg.timeReference;
            this.lowerTimeThresholdMs = cfg.lowerTimeThresholdMs;
            this.upperTimeThresholdMs = cfg.upperTimeThresholdMs;
            this.fallbackTimeThresholdMs = cfg.fallbackTimeThresholdMs;
            this.speedCoefficient = cfg.speedCoefficient;
            this.seekOnDownloadError = cfg.seekOnDownloadError;
        }

        /**
         * No live catchup.
         *
         * @return the builder
         */
        public Builder none() {
            // Also clears seekOnDownloadError, unlike speed() and seek(), which leave that flag as
            // it was.
            this.type = Type.NONE;
            this.lowerTimeThresholdMs = 0;
            this.upperTimeThresholdMs = 0;
            this.fallbackTimeThresholdMs = 0;
            this.speedCoefficient = 1f;
            this.seekOnDownloadError = false;
            return this;
        }

        /**
         * Uses playback speed adaptation to catch up to the defined live edge.
         *
         * @param lowerTimeThresholdMs   Defines the time (relative to the configured time reference)
         *                               where catchup stops.
         * @param upperTimeThresholdMs   Defines the time (relative to the configured time reference)
         *                               where catchup starts. This value must be larger than the
         *                               lowerTimeThresholdMs.
         * @param fallbackTimeThresholdMs Defines how far the player can go back behind the live
         *                               edge (which is dynamically changing) while catching up.
         *                               If the player falls back this far, it will seek ahead
         *                               to the fallbackTimeThresholdMs to prevent falling behind
         *                               even more. A time threshold of 0 disables this feature.
         * @param speedCoefficient a float value describing the factor at which the player is
         *                         speeding up during catchup. Values smaller than 1 are not
         *                         supported
         * @return the builder
         */
        public Builder speed(long lowerTimeThresholdMs, long upperTimeThresholdMs, long fallbackTimeThresholdMs, float speedCoefficient) {

            // The checks run in this order, so the first rule that fails decides the message.
            // speed(2000, 6000, 20000, 1.25f) passes, and speed(2000, 6000, 5000, 1.25f) fails the
            // fallback check. speed(0, 6000, 0, 1f) passes, because SPEED allows a zero lower
            // threshold and a zero fallback.
            if (speedCoefficient < 1) {
                throw new IllegalArgumentException("Playback speed < 1f not supported!");
            }
            if (lowerTimeThresholdMs >= upperTimeThresholdMs) {
                throw new IllegalArgumentException("upperTimeThresholdMs must be larger than lowerTimeThresholdMs!");
            }
            // Only the lower threshold's sign is checked; the previous check already makes the
            // upper one larger than it.
            if (lowerTimeThresholdMs < 0 ) {
                throw new IllegalArgumentException("Lower and upper thresholds can't be negative!");
            }
            // A zero fallback skips this comparison and leaves the fallback seek disabled.
            if (upperTimeThresholdMs >= fallbackTimeThresholdMs && fallbackTimeThresholdMs != 0) {
                throw new IllegalArgumentException("fallbackTimeThresholdMs must be larger than upperTimeThresholdMs!");
            }
            this.type = Type.SPEED;
            this.lowerTimeThresholdMs = lowerTimeThresholdMs;
            this.upperTimeThresholdMs = upperTimeThresholdMs;
            this.fallbackTimeThresholdMs = fallbackTimeThresholdMs;
            this.speedCoefficient = speedCoefficient;
            return this;
        }

        /**
         * Uses seeking to catch up to the defined live edge.
         *
         * @param lowerTimeThresholdMs   Defines the time (relative to the configured time reference)
         *                               where catchup stops.
         * @param upperTimeThresholdMs   Defines the time (relative to the configured time reference)
         *                               where catchup starts. This value must be larger than the
         *                               lowerTimeThresholdMs.
         * @return the builder
         */
        public Builder seek(long lowerTimeThresholdMs, long upperTimeThresholdMs) {
            // seek(3000, 10000) passes both checks; seek(0, 10000) passes this ordering check but
            // is rejected by the next one.
            if (lowerTimeThresholdMs >= upperTimeThresholdMs) {
                throw new IllegalArgumentException("upperTimeThresholdMs must be larger than lowerTimeThresholdMs!");
            }
            if (lowerTimeThresholdMs <= 0) {
                // In SEEK mode a 0 time threshold would result in a seek to the duration
                throw new IllegalArgumentException("Thresholds must be positive!");
            }
            this.type = Type.SEEK;
            this.lowerTimeThresholdMs = lowerTimeThresholdMs;
            this.upperTimeThresholdMs = upperTimeThresholdMs;
            // SEEK mode uses neither a fallback nor a rate change, so values left by an earlier
            // speed() call are cleared.
            this.fallbackTimeThresholdMs = 0;
            this.speedCoefficient = 1;
            return this;
        }

        /**
         * Sets whether to seek back behind the live edge (by the lower time threshold) when a
         * media segment download fails.
         *
         * @param seekOnDownloadError whether to seek on in the download error listener
         * @return the builder
         */
        public Builder shouldSeekOnDownloadError(Boolean seekOnDownloadError) {
            // Independent of the mode, but none() resets it, so when both are used call this after
            // none().
            this.seekOnDownloadError = seekOnDownloadError;
            return this;
        }

        /**
         * @return The generated {@link CatchupConfiguration}.
         */
        public CatchupConfiguration get() {
            // Each call creates a new instance from the builder's current state, so one builder
            // can produce several configurations.
            return new CatchupConfiguration(
                    type,
                    timeReference,
                    lowerTimeThresholdMs,
                    upperTimeThresholdMs,
                    fallbackTimeThresholdMs,
                    speedCoefficient,
                    seekOnDownloadError
            );
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers the same fields as equals, folded by multiplying by 31 from a start of 1; enums
        // contribute their ordinals.
        result = prime * result + Integer.valueOf(type.ordinal()).hashCode();
        result = prime * result + Integer.valueOf(timeReference.ordinal()).hashCode();
        result = prime * result + Long.valueOf(lowerTimeThresholdMs).hashCode();
        result = prime * result + Long.valueOf(upperTimeThresholdMs).hashCode();
        result = prime * result + Long.valueOf(fallbackTimeThresholdMs).hashCode();
        result = prime * result + Float.valueOf(speedCoefficient).hashCode();
        result = prime * result + Boolean.valueOf(seekOnDownloadError).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires exactly the same class, then compares all seven fields, with the float compared
        // by value through !=.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CatchupConfiguration other = (CatchupConfiguration) obj;
        if (type != other.type)
            return false;
        if (timeReference != other.timeReference)
            return false;
        if (lowerTimeThresholdMs != other.lowerTimeThresholdMs)
            return false;
        if (upperTimeThresholdMs != other.upperTimeThresholdMs)
            return false;
        if (fallbackTimeThresholdMs != other.fallbackTimeThresholdMs)
            return false;
        if (speedCoefficient != other.speedCoefficient)
            return false;
        return seekOnDownloadError == other.seekOnDownloadError;
    }
}
