/*
 * Wraps a Bundle of loader-specific scheduling options so it can be passed to scheduleAd and sent
 * through a Parcel. Equality is decided by comparing the bundles with BundleUtils.equals, and the
 * hash is built from the bundle's key set.
 */
package com.branovex.android.adverts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.utils.BundleUtils;

/**
 * Wrapper for a Bundle of options that may be interpreted by an {@link AdLoader}. Request parameters
 * are largely un-typed and their definition will depend on what features a particular AdLoader
 * supports.
 */
public final class AdRequest implements Parcelable {

    /**
     * Key for the position in milliseconds at which to attempt to schedule an ad (long).
     */
    public static final String SCHEDULE_DELAY_MS_KEY = "SCHEDULE_DELAY_MS_KEY";
    
    /**
     * Key for specifying a tag url to use for scheduling an ad (String).
     */
    public static final String TAG_URL_KEY = "TAG_URL_KEY";

    /**
     * Marked nullable even though the public constructor takes a non-null bundle, because the
     * parcel constructor stores whatever readBundle returns.
     */
    @Nullable
    public final Bundle request;

    public AdRequest(@NonNull Bundle request) {
        this.request = request;
    }

    /**
     * Used only by CREATOR; it reads back the single bundle that writeToParcel wrote, loading it
     * with the Bundle class loader.
     */
    private AdRequest(Parcel in) {
        this.request = in.readBundle(Bundle.class.getClassLoader());
    }

    /**
     * Returns 0 because the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(this.request);
    }

    @Override
    public int hashCode() {
        // Hashes only the keys, so two requests with the same keys but different values share a
        // hash code and are told apart by equals. A request with a null bundle hashes to 0.
        return request != null ? request.keySet().hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes with getClass, so an object of any other type is never equal to a
        // request.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdRequest other = (AdRequest) obj;
        return BundleUtils.equals(request, other.request);
    }

    /**
     * Parcelable factory that rebuilds a request from a parcel by way of the private constructor.
     */
    public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };
}
