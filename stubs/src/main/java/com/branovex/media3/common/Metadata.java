/* Stand-in for the media3 fork's Metadata (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/** A list of metadata entries (ID3 frames, event messages, the project's own entries ...). */
public final class Metadata {

    /** One metadata entry. */
    public interface Entry extends Parcelable {

        /** The format of metadata wrapped inside this entry, if any. */
        @Nullable
        default Format getWrappedMetadataFormat() {
            return null;
        }

        /** The bytes of metadata wrapped inside this entry, if any. */
        @Nullable
        default byte[] getWrappedMetadataBytes() {
            return null;
        }
    }

    private final Entry[] entries;
    public final long presentationTimeUs;

    public Metadata(Entry... entries) {
        this(C.TIME_UNSET, entries);
    }

    public Metadata(List<? extends Entry> entries) {
        this(entries.toArray(new Entry[0]));
    }

    public Metadata(long presentationTimeUs, Entry... entries) {
        this.presentationTimeUs = presentationTimeUs;
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Metadata)) {
            return false;
        }
        Metadata other = (Metadata) obj;
        return Arrays.equals(entries, other.entries) && presentationTimeUs == other.presentationTimeUs;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries);
    }
}
