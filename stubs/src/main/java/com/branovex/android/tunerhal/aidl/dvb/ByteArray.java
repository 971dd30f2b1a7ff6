/*
 * Stand-in for the tuner device's parcelable byte array (com.branovex.android.tunerhal.aidl.dvb,
 * part of the set-top box firmware, not available here): a byte array made with a builder.
 */
package com.branovex.android.tunerhal.aidl.dvb;

import androidx.annotation.Nullable;

public final class ByteArray {

    @Nullable
    public final byte[] bytes;

    private ByteArray(@Nullable byte[] bytes) {
        this.bytes = bytes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable
        private byte[] bytes;

        public Builder setBytes(@Nullable byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public ByteArray build() {
            return new ByteArray(bytes);
        }
    }
}
