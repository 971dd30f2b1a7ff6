/*
 * A preferred decoder for a PlayerConfig: the MIME type it is for (or "video" / "audio" for every
 * video or audio type) and the name of the MediaCodec to use, null to remove a preference. It
 * travels in PlayerConfig's Parcel and Bundle forms and compares by value.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Preferred codec for a MIME type.
 */
public final class MediaCodecInfo implements Parcelable {

    /**
     * A MIME type, or "video" or "audio" for all types of that kind.
     */
    @NonNull
    public final String mimeType;
    /**
     * The MediaCodec name, or null to drop the preference.
     */
    @Nullable
    public final String codecName;

    public MediaCodecInfo(@NonNull String mimeType, @Nullable String codecName) {
        this.mimeType = mimeType;
        this.codecName = codecName;
    }

    protected MediaCodecInfo(@NonNull Parcel in) {
        this.mimeType = in.readString();
        this.codecName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
        dest.writeString(codecName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaCodecInfo> CREATOR = new Creator<MediaCodecInfo>() {
        @Override
        public MediaCodecInfo createFromParcel(Parcel in) {
            return new MediaCodecInfo(in);
        }

        @Override
        public MediaCodecInfo[] newArray(int size) {
            return new MediaCodecInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaCodecInfo that = (MediaCodecInfo) o;
        return mimeType.equals(that.mimeType) && Objects.equals(codecName, that.codecName);
    }

    @Override
    public int hashCode() {
        return 31 * mimeType.hashCode() + (codecName != null ? codecName.hashCode() : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaCodecInfo{" + mimeType + " -> " + codecName + "}";
    }
}
