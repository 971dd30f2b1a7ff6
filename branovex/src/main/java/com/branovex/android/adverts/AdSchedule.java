/*
 * The ads an app schedules on the client for one playlist item: a list of AdRequests, each
 * understood by the ad plugin that plays it (for example a delay before the ad). Carried in
 * PlayerConfig, so it goes through Parcels and Bundles and compares by its requests. Any schedule,
 * even an empty one, tells the player that ads may be inserted after the content is prepared.
 */
package com.branovex.android.adverts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSchedule implements Parcelable {

    /**
     * The scheduled requests in the order given; the list can't be modified.
     */
    @NonNull
    public final List<AdRequest> requests;

    public AdSchedule(@NonNull List<AdRequest> requests) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
    }

    private AdSchedule(Parcel in) {
        List<AdRequest> list = new ArrayList<>();
        in.readTypedList(list, AdRequest.CREATOR);
        this.requests = Collections.unmodifiableList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(requests);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return requests.equals(((AdSchedule) obj).requests);
    }

    @Override
    public int hashCode() {
        return requests.hashCode();
    }

    public static final Parcelable.Creator<AdSchedule> CREATOR = new Parcelable.Creator<AdSchedule>() {
        @Override
        public AdSchedule createFromParcel(Parcel in) {
            return new AdSchedule(in);
        }

        @Override
        public AdSchedule[] newArray(int size) {
            return new AdSchedule[size];
        }
    };
}
