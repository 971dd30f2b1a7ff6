/* Stand-in for the media3 fork's PrivFrame (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.metadata.id3;

import android.os.Parcel;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;

/** An ID3 PRIV frame: owner identifier and private data. */
public final class PrivFrame extends Id3Frame {

    public static final String ID = "PRIV";

    public final String owner;
    public final byte[] privateData;

    public PrivFrame(String owner, byte[] privateData) {
        super(ID);
        this.owner = owner;
        this.privateData = privateData;
    }

    /**
     * As in media3, the owner and then the data are written, but this stub has no CREATOR to read
     * a parcel back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(owner);
        dest.writeByteArray(privateData);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof PrivFrame)) {
            return false;
        }
        PrivFrame o = (PrivFrame) obj;
        return Objects.equals(owner, o.owner) && Arrays.equals(privateData, o.privateData);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(owner) * 31 + Arrays.hashCode(privateData);
    }

    @Override
    public String toString() {
        return id + ": owner=" + owner;
    }
}
