/*
 * Immutable copy of one DASH event message (an emsg box or an event of an MPD EventStream): its
 * scheme, value, id, duration and payload bytes. It is put together through the nested Builder.
 * equals and hashCode compare every field, payload bytes included, so the timeline manager can
 * tell an unchanged message from a modified one between two timeline updates.
 */
package com.branovex.android.player.models.mpd;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/**
 * Represents an event message of a DASH event stream.
 */
public final class EventMessage {

    @Nullable
    public final String schemeIdUri;
    @Nullable
    public final String value;
    public final long durationMs;
    /**
     * The message id; 0 when the stream gave none.
     */
    public final long id;
    @Nullable
    public final byte[] messageData;

    private EventMessage(@NonNull Builder builder) {
        this.schemeIdUri = builder.schemeIdUri;
        this.value = builder.value;
        this.durationMs = builder.durationMs;
        this.id = builder.id;
        this.messageData = builder.messageData;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Nullable
    public byte[] getMessageData() {
        return messageData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventMessage that = (EventMessage) o;
        return durationMs == that.durationMs
                && id == that.id
                && Objects.equals(schemeIdUri, that.schemeIdUri)
                && Objects.equals(value, that.value)
                && Arrays.equals(messageData, that.messageData);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + Long.valueOf(durationMs).hashCode();
        result = 31 * result + Long.valueOf(id).hashCode();
        result = 31 * result + Arrays.hashCode(messageData);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "EventMessage{scheme=" + schemeIdUri + ", value=" + value + ", id=" + id + ", durationMs=" + durationMs + "}";
    }

    public static final class Builder {
        @Nullable
        private String schemeIdUri;
        @Nullable
        private String value;
        private long durationMs;
        private long id;
        @Nullable
        private byte[] messageData;

        public Builder() {
        }

        @NonNull
        public Builder schemeIdUri(@Nullable String schemeIdUri) {
            this.schemeIdUri = schemeIdUri;
            return this;
        }

        @NonNull
        public Builder value(@Nullable String value) {
            this.value = value;
            return this;
        }

        @NonNull
        public Builder durationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        @NonNull
        public Builder id(long id) {
            this.id = id;
            return this;
        }

        /**
         * The array is kept as given, not copied.
         */
        @NonNull
        public Builder messageData(@Nullable byte[] messageData) {
            this.messageData = messageData;
            return this;
        }

        @NonNull
        public EventMessage get() {
            return new EventMessage(this);
        }
    }
}
