/* Stand-in for the media3 fork's EventMessage (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.metadata.emsg;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Metadata;

import java.util.Arrays;
import java.util.Objects;

/** A DASH event (emsg box or EventStream entry). */
public final class EventMessage implements Metadata.Entry {

    public final String schemeIdUri;
    public final String value;
    /** Duration in milliseconds, or C.TIME_UNSET. */
    public final long durationMs;
    public final long id;
    public final byte[] messageData;

    public EventMessage(String schemeIdUri, String value, long durationMs, long id, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same fields in the same order as media3's EventMessage, but this stub has no
     * CREATOR, so a parcel cannot be read back into one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(schemeIdUri);
        dest.writeString(value);
        dest.writeLong(durationMs);
        dest.writeLong(id);
        dest.writeByteArray(messageData);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof EventMessage)) {
            return false;
        }
        EventMessage o = (EventMessage) obj;
        return durationMs == o.durationMs && id == o.id && Objects.equals(schemeIdUri, o.schemeIdUri)
                && Objects.equals(value, o.value) && Arrays.equals(messageData, o.messageData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeIdUri, value, durationMs, id) * 31 + Arrays.hashCode(messageData);
    }

    @Override
    public String toString() {
        return "EMSG: scheme=" + schemeIdUri + ", id=" + id + ", durationMs=" + durationMs + ", value=" + value;
    }
}
