/*
 * Holds a UTC timing scheme, its value and a force flag, and can be sent through an Android
 * Parcel. The parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * with the boolean stored as one byte. equals and hashCode compare all three fields, and both
 * tolerate null strings.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.media3.common.util.Util;

public final class CustomUtcTimingElement implements Parcelable {

    public final String schemeIdUri;
    public final String value;
    public final boolean force;

    /**
     * @param schemeIdUri The UTC timing scheme.
     * @param value       The UTC timing value.
     * @param force       Boolean indicating whether or not we should always use custom provided time
     *                    ignoring any given in MPD
     */
    public CustomUtcTimingElement(String schemeIdUri, String value, boolean force) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.force = force;
    }

    /**
     * The read order must match writeToParcel, or the fields would be swapped or misread.
     */
    protected CustomUtcTimingElement(Parcel in) {
        schemeIdUri = in.readString();
        value = in.readString();
        // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
        force = in.readByte() != 0;
    }

    /**
     * The creator Android uses to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<CustomUtcTimingElement> CREATOR =
            new Creator<CustomUtcTimingElement>() {
                @Override
                public CustomUtcTimingElement createFromParcel(Parcel in) {
                    return new CustomUtcTimingElement(in);
                }

                @Override
                public CustomUtcTimingElement[] newArray(int size) {
                    return new CustomUtcTimingElement[size];
                }
            };

    @Override
    public String toString() {
        return schemeIdUri + ", " + value + ", force=" + force;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; Parcel.writeString accepts null, and readString then returns null.
        dest.writeString(schemeIdUri);
        dest.writeString(value);
        dest.writeByte((byte) (force ? 1 : 0));
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, and the boxed boolean hashes to 1231 for true or 1237 for false.
        // For example, both strings null with force true gives 31, then 961, then 31 * 961 + 1231
        // = 31022.
        int result = 1;
        result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + ((Boolean)force).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        // An exact class match is required, so no subclass or other type is ever equal.
        if (other == null || getClass() != other.getClass())
            return false;

        CustomUtcTimingElement otherElement = (CustomUtcTimingElement) other;
        // Util.areEqual treats two nulls as equal, which matches hashCode's handling of null
        // fields.
        return Util.areEqual(schemeIdUri, otherElement.schemeIdUri)
                && Util.areEqual(value, otherElement.value)
                && force == otherElement.force;
    }
}
