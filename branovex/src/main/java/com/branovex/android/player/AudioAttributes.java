/*
 * The audio attributes a PlayerConfig asks for: content type, flags and usage, with the values of
 * android.media.AudioAttributes. The player hands them to the engine and, in managed audio focus
 * mode, decides from the usage whether it requests audio focus. The constant
 * SdkConsts.AUDIO_ATTRIBUTES_FOCUS_DISABLED is a marker (its usage is not a valid one) that turns
 * focus handling off and is never applied. Travels as a Parcelable and compares by value.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Audio attributes of the playback.
 */
public final class AudioAttributes implements Parcelable {

    private final int contentType;
    private final int flags;
    private final int usage;

    /**
     * @param contentType an android.media.AudioAttributes CONTENT_TYPE_ value.
     * @param flags       android.media.AudioAttributes FLAG_ bits.
     * @param usage       an android.media.AudioAttributes USAGE_ value.
     */
    public AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    protected AudioAttributes(@NonNull Parcel in) {
        this.contentType = in.readInt();
        this.flags = in.readInt();
        this.usage = in.readInt();
    }

    public int getContentType() {
        return contentType;
    }

    public int getFlags() {
        return flags;
    }

    public int getUsage() {
        return usage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.contentType);
        dest.writeInt(this.flags);
        dest.writeInt(this.usage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioAttributes> CREATOR = new Creator<AudioAttributes>() {
        @Override
        public AudioAttributes createFromParcel(Parcel in) {
            return new AudioAttributes(in);
        }

        @Override
        public AudioAttributes[] newArray(int size) {
            return new AudioAttributes[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioAttributes that = (AudioAttributes) o;
        return contentType == that.contentType && flags == that.flags && usage == that.usage;
    }

    @Override
    public int hashCode() {
        int result = contentType;
        result = 31 * result + flags;
        result = 31 * result + usage;
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "AudioAttributes{contentType=" + contentType + ", flags=" + flags + ", usage=" + usage + "}";
    }
}
