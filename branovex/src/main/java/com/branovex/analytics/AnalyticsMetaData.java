/*
 * What the analytics sessions report about a playback besides what the player knows: whether it
 * is live, the asset id, the viewer, the duration when the player cannot tell it, and in extra
 * the settings of the individual integrations (each under its own keys). Parcelable, so it
 * travels in the player's Bundle and PlayerConfig.
 */
package com.branovex.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AnalyticsMetaData implements Parcelable {

    public static final Creator<AnalyticsMetaData> CREATOR = new Creator<AnalyticsMetaData>() {
        @Override
        public AnalyticsMetaData createFromParcel(Parcel in) {
            return new AnalyticsMetaData(in);
        }

        @Override
        public AnalyticsMetaData[] newArray(int size) {
            return new AnalyticsMetaData[size];
        }
    };

    public final boolean live;
    @Nullable
    public final String assetId;
    @Nullable
    public String viewerId;
    /**
     * Duration of the content in seconds; 0 when unknown.
     */
    public int durationSeconds;
    /**
     * Settings of the analytics integrations.
     */
    @NonNull
    public final Bundle extra;

    public AnalyticsMetaData(boolean live, @Nullable String assetId) {
        this.live = live;
        this.assetId = assetId;
        this.extra = new Bundle();
    }

    protected AnalyticsMetaData(@NonNull Parcel in) {
        live = in.readByte() != 0;
        assetId = in.readString();
        viewerId = in.readString();
        durationSeconds = in.readInt();
        Bundle bundle = in.readBundle(AnalyticsMetaData.class.getClassLoader());
        extra = bundle != null ? bundle : new Bundle();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeString(assetId);
        dest.writeString(viewerId);
        dest.writeInt(durationSeconds);
        dest.writeBundle(extra);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
