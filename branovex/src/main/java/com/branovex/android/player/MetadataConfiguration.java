/*
 * Holds two immutable metadata settings that are created through Builder and passed between
 * components as a Parcelable. The Builder starts from the DEFAULT_ constants or copies an existing
 * instance, and get() hands its current values to the private constructor. equals and hashCode
 * compare both fields, so two instances with the same values are interchangeable.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Configures handling of metadata.
 */
public final class MetadataConfiguration implements Parcelable {

    public static final boolean DEFAULT_OUTPUT_METADATA_EARLY = false;
    public static final long DEFAULT_END_OF_STREAM_METADATA_THRESHOLD_US = 0;
    /**
     * An alternative value for endOfStreamMetadataThresholdUs; nothing in this class treats it
     * specially.
     */
    public static final long DISABLE_END_OF_STREAM_METADATA_THRESHOLD_US = -9223372036854775807L;

    /**
     * Built at class initialisation with both defaults: not early, and a threshold of 0.
     */
    @NonNull
    public static final MetadataConfiguration DEFAULT = new Builder().get();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as the int 1 or 0 and read back as true for any non-zero int. The
        // long follows, and the Parcel constructor reads both in the same order.
        dest.writeInt(this.outputMetadataEarly ? 1 : 0);
        dest.writeLong(this.endOfStreamMetadataThresholdUs);
    }

    protected MetadataConfiguration(Parcel in) {
        this.outputMetadataEarly = in.readInt() != 0;
        this.endOfStreamMetadataThresholdUs = in.readLong();
    }

    public static final Creator<MetadataConfiguration> CREATOR = new Creator<MetadataConfiguration>() {
        @Override
        public MetadataConfiguration createFromParcel(Parcel source) {
            return new MetadataConfiguration(source);
        }

        @Override
        public MetadataConfiguration[] newArray(int size) {
            return new MetadataConfiguration[size];
        }
    };

    public final boolean outputMetadataEarly;
    public final long endOfStreamMetadataThresholdUs;

    @Override
    public int hashCode() {
        int result = 1;
        // Follows the 31-multiplier pattern. For the defaults, Boolean false hashes to 1237 and
        // Long 0 hashes to 0, giving 31 * (31 + 1237) + 0 = 39308.
        result = 31 * result + Boolean.valueOf(outputMetadataEarly).hashCode();
        result = 31 * result + Long.valueOf(endOfStreamMetadataThresholdUs).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MetadataConfiguration other = (MetadataConfiguration) obj;
        return outputMetadataEarly == other.outputMetadataEarly &&
            endOfStreamMetadataThresholdUs == other.endOfStreamMetadataThresholdUs;
    }

    private MetadataConfiguration(Builder builder) {
        this.outputMetadataEarly = builder.outputMetadataEarly;
        this.endOfStreamMetadataThresholdUs = builder.endOfStreamMetadataThresholdUs;
    }

    public static final class Builder  {

        private boolean outputMetadataEarly = DEFAULT_OUTPUT_METADATA_EARLY;
        private long endOfStreamMetadataThresholdUs = DEFAULT_END_OF_STREAM_METADATA_THRESHOLD_US;

        public Builder() {
        }

        /**
         * Starts from the copy's values, so a changed configuration can be derived while the
         * immutable original stays as it is.
         */
        public Builder(@NonNull MetadataConfiguration copy) {
            outputMetadataEarly = copy.outputMetadataEarly;
            endOfStreamMetadataThresholdUs = copy.endOfStreamMetadataThresholdUs;
        }

        /**
         * @see #DEFAULT_OUTPUT_METADATA_EARLY
         */
        @NonNull
        public Builder outputMetadataEarly(boolean outputMetadataEarly) {
            this.outputMetadataEarly = outputMetadataEarly;
            return this;
        }

        /**
         * @see #DEFAULT_END_OF_STREAM_METADATA_THRESHOLD_US
         */
        @NonNull
        public Builder endOfStreamMetadataThresholdUs(long endOfStreamMetadataThresholdUs) {
            this.endOfStreamMetadataThresholdUs = endOfStreamMetadataThresholdUs;
            return this;
        }

        /**
         * @return the new  {@link MetadataConfiguration} instance.
         */
        @NonNull
        public MetadataConfiguration get() {
            // Each call returns a new instance, and the builder stays usable afterwards.
            return new MetadataConfiguration(this);
        }
    }


}
