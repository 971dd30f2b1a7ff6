/*
 * Carries a text track's URL and name as a media metadata entry, and can be written to and rebuilt
 * from a Parcel.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.Metadata;

class TextTrackMetadata implements Metadata.Entry {

    public final String url;
    public final String name;

    TextTrackMetadata(String url, String name) {
        this.url = url;
        this.name = name;
    }

    TextTrackMetadata(Parcel in) {
        // The read order must match writeToParcel: url first, then name.
        this.url = in.readString();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeString(name);
    }

    @Nullable
    @Override
    public Format getWrappedMetadataFormat() {
        // Both wrapped-metadata getters return null, so the entry carries no embedded format or
        // bytes.
        return null;
    }

    @Nullable
    @Override
    public byte[] getWrappedMetadataBytes() {
        return null;
    }

    /**
     * Rebuilds entries through the Parcel constructor.
     */
    public static final Parcelable.Creator<TextTrackMetadata> CREATOR = new Parcelable.Creator<TextTrackMetadata>() {
        @Override
        public TextTrackMetadata createFromParcel(Parcel parcel) {
            return new TextTrackMetadata(parcel);
        }

        @Override
        public TextTrackMetadata[] newArray(int size) {
            return new TextTrackMetadata[size];
        }
    };
}
