/*
 * Holds network timeouts, retry configurations and a cross-protocol redirect flag, and looks
 * values up by an integer data-type code. Instances come from the no-argument constructor, from
 * the nested Builder, or from a Parcel through CREATOR. The Builder can start fresh or be seeded
 * from an existing instance. The three lookup methods give codes 0 and 3 to 7 their own fields and
 * send every other code to the segments values. writeToParcel and the Parcel constructor share one
 * fixed field order, and equals, hashCode and toString cover all nineteen fields, so a new field
 * must be added to each of them and to both Builder constructors.
 */
package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.branovex.media3.common.util.Util;
import com.branovex.media3.exoplayer.upstream.RetryCounter;

/**
 * Every field except allowCrossProtocolRedirects is final. To change a value, use
 * Builder(NetworkConfiguration), adjust it and call get() for a new instance.
 */
public class NetworkConfiguration implements Parcelable {
    /**
     * Default connection timeout in milliseconds
     */
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8_000;
    /**
     * Default read timeout in milliseconds
     */
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8_000;

    /**
     * Default timeout in milliseconds for a segments call.
     */
    public static final int DEFAULT_CALL_TIMEOUT_MILLIS = -1;
    /**
     * Default drm connection timeout in milliseconds
     */
    public static final int DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS = 8_000;
    /**
     * Default drm read timeout in milliseconds
     */
    public static final int DEFAULT_DRM_READ_TIMEOUT_MILLIS = 8_000;
    /**
     * Default drm acquisition timeout in milliseconds
     */
    public static final int DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS = -1;
    /**
     * Default thumbnail connection timeout in milliseconds
     */
    public static final int DEFAULT_THUMBNAIL_CONNECT_TIMEOUT_MILLIS = 8_000;
    /**
     * Default thumbnail read timeout in milliseconds
     */
    public static final int DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS = 8_000;
    /**
     * Default for allowCrossProtocolRedirects. Both the no-argument constructor and Builder()
     * apply it, so redirects are allowed unless a caller turns them off.
     */
    public static final boolean DEFAULT_ALLOW_CROSS_PROTOCOL_REDIRECTS = true;

    /**
     * Default drain connection timeout in milliseconds.
     */
    public static int DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS = 100;

    /**
     * Android rebuilds Parcelable objects through this public static CREATOR field. It delegates
     * to the package-private Parcel constructor, which must read in writeToParcel's order.
     */
    public static final Creator<NetworkConfiguration> CREATOR = new Creator<NetworkConfiguration>() {
        @Override
        public NetworkConfiguration createFromParcel(Parcel source) {
            return new NetworkConfiguration(source);
        }

        @Override
        public NetworkConfiguration[] newArray(int size) {
            // The array starts filled with nulls; only its length comes from the caller.
            return new NetworkConfiguration[size];
        }
    };


    /**
     * Connection timeouts in milliseconds. connectionTimeoutMs(dataType) chooses among them: code
     * 0 reads manifest, 3 and 4 read drm, 5 reads dashCallback, 7 reads thumbnail, and any other
     * code reads segments.
     */
    public final int manifestConnectionTimeoutMs;
    public final int segmentsConnectionTimeoutMs;
    public final int drmConnectionTimeoutMs;
    public final int dashCallbackConnectionTimeoutMs;
    public final int thumbnailConnectionTimeoutMs;

    /**
     * Read timeouts in milliseconds. readTimeoutMs(dataType) chooses among them with the same
     * codes as the connection timeouts, plus code 6 for iptvReadTimeoutMs.
     */
    public final int manifestReadTimeoutMs;
    public final int segmentsReadTimeoutMs;
    public final int drmReadTimeoutMs;
    public final int dashCallbackReadTimeoutMs;
    public final int thumbnailReadTimeoutMs;
    /**
     * None of the lookup methods returns this value, so it is reachable only as a field. It
     * defaults to DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS, which is -1.
     */
    public final int drmAcquisitionTimeoutMs;
    /**
     * Like the DRM acquisition timeout, this is not reachable through any lookup method. It is
     * copied from the static default when the object is built.
     */
    public final int drainConnectionTimeoutMs;
    /**
     * Only readTimeoutMs(6) returns this value. There is no matching connection timeout field.
     */
    public final int iptvReadTimeoutMs;
    /**
     * callTimeoutMs returns this only for codes outside 0 and 3 to 7. Those listed codes always
     * get DEFAULT_CALL_TIMEOUT_MILLIS instead.
     */
    public final int segmentsCallTimeoutMs;
    /**
     * Retry configuration used to request the manifest
     */
    @NonNull
    public final RetryConfiguration manifestRetryConfiguration;

    /**
     * Retry configuration used to request segments
     */
    @NonNull
    public final RetryConfiguration segmentsRetryConfiguration;

    /**
     * Defaults to DEFAULT_NO_RETRIES_CONFIGURATION, while manifest and segments default to
     * DEFAULT_VOD_CONFIGURATION. Builder.retryConfiguration leaves this field untouched.
     */
    @NonNull
    public final RetryConfiguration drmRetryConfiguration;
    /**
     * Shares the no-retries default with the DRM configuration. Only
     * Builder.provisioningRetryConfiguration changes it.
     */
    @NonNull
    public final RetryConfiguration provisioningRetryConfiguration;

    /**
     * Package-private and not final, so code in this package can change it after construction.
     * equals, hashCode and the parcel format all include it.
     */
    boolean allowCrossProtocolRedirects;


    /**
     * Gives the same values as new Builder().get(), so the two results are equal while the static
     * drain default is unchanged. Every connection and read timeout is 8000 ms and the call and
     * DRM acquisition timeouts are -1. Manifest and segments get VOD retries, DRM and provisioning
     * get none, and redirects are allowed. Some fields take different constants here than in
     * Builder(); for example, the DRM read timeout uses DEFAULT_READ_TIMEOUT_MILLIS here. Changing
     * one such constant can therefore make the two results differ.
     */
    public NetworkConfiguration() {
        manifestConnectionTimeoutMs = segmentsConnectionTimeoutMs = drmConnectionTimeoutMs = dashCallbackConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
        manifestReadTimeoutMs = segmentsReadTimeoutMs = drmReadTimeoutMs = dashCallbackReadTimeoutMs = iptvReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
        drmAcquisitionTimeoutMs = DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS;
        thumbnailConnectionTimeoutMs = thumbnailReadTimeoutMs = DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS;
        // The chained assignment makes manifest and segments hold the very same RetryConfiguration
        // reference.
        manifestRetryConfiguration = segmentsRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
        drmRetryConfiguration = provisioningRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
        // Reads the non-final static DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS at construction time.
        // Reassigning that static changes only configurations created afterwards, not existing
        // ones.
        drainConnectionTimeoutMs = DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS;
        segmentsCallTimeoutMs = DEFAULT_CALL_TIMEOUT_MILLIS;
        allowCrossProtocolRedirects = DEFAULT_ALLOW_CROSS_PROTOCOL_REDIRECTS;
    }

    /**
     * Copies every Builder field one to one without checks. Zero or negative timeouts stored in
     * the Builder reach the instance unchanged.
     */
    private NetworkConfiguration(Builder builder) {
        this.manifestRetryConfiguration = builder.manifestRetryConfiguration;
        this.segmentsRetryConfiguration = builder.segmentsRetryConfiguration;
        this.drmRetryConfiguration = builder.drmRetryConfiguration;
        this.provisioningRetryConfiguration = builder.provisioningRetryConfiguration;
        this.manifestReadTimeoutMs = builder.manifestReadTimeoutMs;
        this.segmentsReadTimeoutMs = builder.segmentsReadTimeoutMs;
        this.manifestConnectionTimeoutMs = builder.manifestConnectionTimeoutMs;
        this.segmentsConnectionTimeoutMs = builder.segmentsConnectionTimeoutMs;
        this.drainConnectionTimeoutMs = builder.drainConnectionTimeoutMs;

        this.drmConnectionTimeoutMs = builder.drmConnectionTimeoutMs;
        this.drmReadTimeoutMs = builder.drmReadTimeoutMs;
        this.drmAcquisitionTimeoutMs = builder.drmAcquisitionTimeoutMs;
        this.dashCallbackConnectionTimeoutMs = builder.dashCallbackConnectionTimeoutMs;
        this.dashCallbackReadTimeoutMs = builder.dashCallbackReadTimeoutMs;
        this.iptvReadTimeoutMs = builder.iptvReadTimeoutMs;
        this.segmentsCallTimeoutMs = builder.segmentsCallTimeoutMs;
        this.thumbnailConnectionTimeoutMs = builder.thumbnailConnectionTimeoutMs;
        this.thumbnailReadTimeoutMs = builder.thumbnailReadTimeoutMs;
        this.allowCrossProtocolRedirects = builder.allowCrossProtocolRedirects;
    }

    /**
     * Parcel data has no field names, so this must read in exactly the order writeToParcel writes.
     * Moving one read shifts every later value into the wrong field.
     */
    NetworkConfiguration(Parcel in) {
        segmentsConnectionTimeoutMs = in.readInt();
        segmentsReadTimeoutMs = in.readInt();
        manifestConnectionTimeoutMs = in.readInt();
        manifestReadTimeoutMs = in.readInt();
        // The four retry configurations are read as nested Parcelables using RetryCounter's class
        // loader. The order is segments, DRM, provisioning, then manifest, matching the writes in
        // writeToParcel.
        segmentsRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        drmRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        provisioningRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());
        manifestRetryConfiguration = in.readParcelable(RetryCounter.class.getClassLoader());

        drainConnectionTimeoutMs = in.readInt();
        drmConnectionTimeoutMs = in.readInt();
        drmReadTimeoutMs = in.readInt();
        drmAcquisitionTimeoutMs = in.readInt();
        dashCallbackConnectionTimeoutMs = in.readInt();
        dashCallbackReadTimeoutMs = in.readInt();
        iptvReadTimeoutMs = in.readInt();
        segmentsCallTimeoutMs = in.readInt();
        thumbnailConnectionTimeoutMs = in.readInt();
        thumbnailReadTimeoutMs = in.readInt();

        // The flag travels as an int, and any nonzero value reads back as true.
        allowCrossProtocolRedirects = in.readInt() != 0;

    }

    /**
     * Picks a read timeout by code, with unknown codes falling back to segments and no code
     * throwing. For example, readTimeoutMs(4) returns drmReadTimeoutMs. Both readTimeoutMs(1) and
     * readTimeoutMs(-9) reach the default branch and return segmentsReadTimeoutMs.
     */
    public int readTimeoutMs(int dataType) {
        switch (dataType) {
            case 0:
                return manifestReadTimeoutMs;
            case 3:
            case 4:
                return drmReadTimeoutMs;
            case 5:
                return dashCallbackReadTimeoutMs;
            case 6:
                return iptvReadTimeoutMs;
            case 7:
                return thumbnailReadTimeoutMs;
            default:
                return segmentsReadTimeoutMs;
        }
    }

    /**
     * Codes 0 and 3 to 7 always return the constant -1, whatever the Builder set. Example: after
     * segmentsCallTimeoutMs(5000), callTimeoutMs(1) gives 5000 while callTimeoutMs(0) still gives
     * -1.
     */
    public int callTimeoutMs(int dataType) {
        switch (dataType) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return DEFAULT_CALL_TIMEOUT_MILLIS;
            default:
                return segmentsCallTimeoutMs;
        }
    }

    /**
     * Same mapping as readTimeoutMs but without case 6. connectionTimeoutMs(6) therefore falls to
     * the default branch and returns segmentsConnectionTimeoutMs.
     */
    public int connectionTimeoutMs(int dataType) {
        switch (dataType) {
            case 0:
                return manifestConnectionTimeoutMs;
            case 3:
            case 4:
                return drmConnectionTimeoutMs;
            case 5:
                return dashCallbackConnectionTimeoutMs;
            case 7:
                return thumbnailConnectionTimeoutMs;
            default:
                return segmentsConnectionTimeoutMs;
        }
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is the wire format shared with the Parcel constructor. A new field
        // must be added at the same position on both sides, ideally at the end.
        dest.writeInt(segmentsConnectionTimeoutMs);
        dest.writeInt(segmentsReadTimeoutMs);
        dest.writeInt(manifestConnectionTimeoutMs);
        dest.writeInt(manifestReadTimeoutMs);
        // The nested writes pass flag 0. The retry configurations must themselves be Parcelable
        // for these writes to work.
        dest.writeParcelable(segmentsRetryConfiguration, 0);
        dest.writeParcelable(drmRetryConfiguration, 0);
        dest.writeParcelable(provisioningRetryConfiguration, 0);
        dest.writeParcelable(manifestRetryConfiguration, 0);

        dest.writeInt(drainConnectionTimeoutMs);
        dest.writeInt(drmConnectionTimeoutMs);
        dest.writeInt(drmReadTimeoutMs);
        dest.writeInt(drmAcquisitionTimeoutMs);
        dest.writeInt(dashCallbackConnectionTimeoutMs);
        dest.writeInt(dashCallbackReadTimeoutMs);
        dest.writeInt(iptvReadTimeoutMs);
        dest.writeInt(segmentsCallTimeoutMs);
        dest.writeInt(thumbnailConnectionTimeoutMs);
        dest.writeInt(thumbnailReadTimeoutMs);

        // The flag is written as 1 or 0 because it travels as an int.
        dest.writeInt(allowCrossProtocolRedirects ? 1 : 0);

    }

    /**
     * A mutable builder whose setters return this for chaining. A later call overrides an earlier
     * one for the same field. Defaults or copied values fill every field, so get() works without
     * any setter call.
     */
    public static class Builder {
        private int segmentsConnectionTimeoutMs, manifestConnectionTimeoutMs, segmentsReadTimeoutMs, manifestReadTimeoutMs;
        private int segmentsCallTimeoutMs;
        private RetryConfiguration segmentsRetryConfiguration, drmRetryConfiguration, provisioningRetryConfiguration, manifestRetryConfiguration;

        private int drainConnectionTimeoutMs;
        private int drmConnectionTimeoutMs, drmReadTimeoutMs, drmAcquisitionTimeoutMs;
        private int dashCallbackConnectionTimeoutMs, dashCallbackReadTimeoutMs, iptvReadTimeoutMs;
        private int thumbnailConnectionTimeoutMs, thumbnailReadTimeoutMs;
        private boolean allowCrossProtocolRedirects;

        /**
         * Starts from the same values as the no-argument constructor. The DRM read timeout and
         * DASH callback read timeout take connect-timeout constants here, which currently share
         * the 8000 ms value.
         */
        public Builder() {
            segmentsConnectionTimeoutMs = manifestConnectionTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
            segmentsReadTimeoutMs = manifestReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
            segmentsCallTimeoutMs = DEFAULT_CALL_TIMEOUT_MILLIS;
            segmentsRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
            drmRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
            provisioningRetryConfiguration = RetryConfiguration.DEFAULT_NO_RETRIES_CONFIGURATION;
            manifestRetryConfiguration = RetryConfiguration.DEFAULT_VOD_CONFIGURATION;
            // The static drain default is read when the Builder is created, not when get() is
            // called.
            drainConnectionTimeoutMs = DEFAULT_DRAIN_CONNECTION_TIMEOUT_MS;
            drmConnectionTimeoutMs = drmReadTimeoutMs = DEFAULT_DRM_CONNECT_TIMEOUT_MILLIS;
            drmAcquisitionTimeoutMs = DEFAULT_DRM_ACQUISITION_TIMEOUT_MILLIS;
            dashCallbackConnectionTimeoutMs = dashCallbackReadTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
            iptvReadTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;
            thumbnailConnectionTimeoutMs = thumbnailReadTimeoutMs = DEFAULT_THUMBNAIL_READ_TIMEOUT_MILLIS;
            allowCrossProtocolRedirects = DEFAULT_ALLOW_CROSS_PROTOCOL_REDIRECTS;
        }

        /**
         * Seeds every field from an existing instance, so a caller can change a few values and
         * call get(). The RetryConfiguration references are shared with the source, not
         * duplicated.
         */
        public Builder(@NonNull NetworkConfiguration copy) {
            this.segmentsConnectionTimeoutMs = copy.segmentsConnectionTimeoutMs;
            this.manifestConnectionTimeoutMs = copy.manifestConnectionTimeoutMs;
            this.segmentsReadTimeoutMs = copy.segmentsReadTimeoutMs;
            this.manifestReadTimeoutMs = copy.manifestReadTimeoutMs;
            this.segmentsRetryConfiguration = copy.segmentsRetryConfiguration;
            this.drmRetryConfiguration = copy.drmRetryConfiguration;
            this.provisioningRetryConfiguration = copy.provisioningRetryConfiguration;
            this.manifestRetryConfiguration = copy.manifestRetryConfiguration;

            this.drainConnectionTimeoutMs = copy.drainConnectionTimeoutMs;
            this.drmConnectionTimeoutMs = copy.drmConnectionTimeoutMs;
            this.drmReadTimeoutMs = copy.drmReadTimeoutMs;
            this.drmAcquisitionTimeoutMs = copy.drmAcquisitionTimeoutMs;
            this.dashCallbackConnectionTimeoutMs = copy.dashCallbackConnectionTimeoutMs;
            this.dashCallbackReadTimeoutMs = copy.dashCallbackReadTimeoutMs;
            this.iptvReadTimeoutMs = copy.iptvReadTimeoutMs;
            this.segmentsCallTimeoutMs = copy.segmentsCallTimeoutMs;
            this.thumbnailConnectionTimeoutMs = copy.thumbnailConnectionTimeoutMs;
            this.thumbnailReadTimeoutMs = copy.thumbnailReadTimeoutMs;
            this.allowCrossProtocolRedirects = copy.allowCrossProtocolRedirects;
        }


        /**
         * Sets manifest and segments together and leaves DRM and provisioning alone. The last call
         * wins: manifestRetryConfiguration(a).retryConfiguration(b) leaves manifest at b, while
         * retryConfiguration(b).manifestRetryConfiguration(a) leaves it at a.
         */
        @NonNull
        public Builder retryConfiguration(@NonNull RetryConfiguration retryConfiguration) {
            // The @NonNull annotation is not enforced at runtime, so this explicit check is what
            // keeps null out of the Builder.
            if (retryConfiguration == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.segmentsRetryConfiguration = retryConfiguration;
            this.manifestRetryConfiguration = retryConfiguration;
            return this;
        }

        @NonNull
        public Builder segmentsRetryConfiguration(@NonNull RetryConfiguration retryConfiguration) {
            // Like the other per-type retry setters, this rejects null before storing.
            if (retryConfiguration == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.segmentsRetryConfiguration = retryConfiguration;
            return this;
        }

        @NonNull
        public Builder drmRetryConfiguration(@NonNull RetryConfiguration retryConfiguration) {
            if (retryConfiguration == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.drmRetryConfiguration = retryConfiguration;
            return this;
        }

        @NonNull
        public Builder provisioningRetryConfiguration(@NonNull RetryConfiguration retryConfiguration) {
            if (retryConfiguration == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.provisioningRetryConfiguration = retryConfiguration;
            return this;
        }

        @NonNull
        public Builder manifestRetryConfiguration(@NonNull RetryConfiguration retryConfiguration) {
            if (retryConfiguration == null) {
                throw new NullPointerException("NULL retry configuration is not permitted");
            }
            this.manifestRetryConfiguration = retryConfiguration;
            return this;
        }

        /**
         * @param connectionTimeoutMs sets both connection timeout for segments and manifest
         * @return this instance
         */
        @NonNull
        public Builder connectionTimeoutMs(int connectionTimeoutMs) {
            // DRM, DASH callback and thumbnail connection timeouts keep their current values. Set
            // those through their own setters.
            segmentsConnectionTimeoutMs = connectionTimeoutMs;
            manifestConnectionTimeoutMs = connectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder segmentsConnectionTimeoutMs(int segmentsConnectionTimeoutMs) {
            // Timeout setters store the value without a range check. Zero or negative values pass
            // straight through get() into the instance.
            this.segmentsConnectionTimeoutMs = segmentsConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder manifestConnectionTimeoutMs(int manifestConnectionTimeoutMs) {
            this.manifestConnectionTimeoutMs = manifestConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder drmConnectionTimeoutMs(int drmConnectionTimeoutMs) {
            this.drmConnectionTimeoutMs = drmConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder dashCallbackConnectionTimeoutMs(int dashCallbackConnectionTimeoutMs) {
            this.dashCallbackConnectionTimeoutMs = dashCallbackConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder thumbnailConnectionTimeoutMs(int thumbnailConnectionTimeoutMs) {
            this.thumbnailConnectionTimeoutMs = thumbnailConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public Builder allowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            // Stored as given; the resulting instance can still have this flag changed within the
            // package after get().
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }


        /**
         * @param readTimeoutMs sets the segments, manifest and IPTV read timeout
         * @return this instance.
         */
        @NonNull
        public Builder readTimeoutMs(int readTimeoutMs) {
            // The DRM, DASH callback and thumbnail read timeouts are left unchanged. Calling
            // segmentsReadTimeoutMs afterwards overrides just the segments value.
            segmentsReadTimeoutMs = readTimeoutMs;
            manifestReadTimeoutMs = readTimeoutMs;
            iptvReadTimeoutMs = readTimeoutMs;
            return this;
        }

        @NonNull
        public Builder segmentsReadTimeoutMs(int readTimeoutMs) {
            segmentsReadTimeoutMs = readTimeoutMs;
            return this;
        }

        @NonNull
        public Builder segmentsCallTimeoutMs(int callTimeoutMs) {
            // This value reaches callers only through callTimeoutMs with a code outside 0 and 3 to
            // 7.
            segmentsCallTimeoutMs = callTimeoutMs;
            return this;
        }

        @NonNull
        public Builder manifestReadTimeoutMs(int readTimeoutMs) {
            manifestReadTimeoutMs = readTimeoutMs;
            return this;
        }

        @NonNull
        public Builder drmReadTimeoutMs(int drmReadTimeoutMs) {
            this.drmReadTimeoutMs = drmReadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder iptvReadTimeoutMs(int iptvReadTimeoutMs) {
            this.iptvReadTimeoutMs = iptvReadTimeoutMs;
            return this;
        }


        @NonNull
        public Builder dashCallbackReadTimeoutMs(int dashCallbackReadTimeoutMs) {
            this.dashCallbackReadTimeoutMs = dashCallbackReadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder thumbnailReadTimeoutMs(int thumbnailReadTimeoutMs) {
            this.thumbnailReadTimeoutMs = thumbnailReadTimeoutMs;
            return this;
        }

        @NonNull
        public Builder drmAcquisitionTimeoutMs(int drmAcquisitionTimeoutMs) {
            // No lookup method exposes this value, so callers see it only through the
            // drmAcquisitionTimeoutMs field.
            this.drmAcquisitionTimeoutMs = drmAcquisitionTimeoutMs;
            return this;
        }

        /**
         * @param drainConnectionTimeoutMs the drain connection timeout in milliseconds
         * @return this builder instance
         */
        @NonNull
        public Builder drainConnectionTimeoutMs(int drainConnectionTimeoutMs) {
            // Overrides the value copied from the static default for this builder only. The static
            // field and other builders are not affected.
            this.drainConnectionTimeoutMs = drainConnectionTimeoutMs;
            return this;
        }

        @NonNull
        public NetworkConfiguration get() {
            // Each call creates a new instance from the current state. The builder can be changed
            // and reused without affecting instances already returned, since primitives and
            // references are copied.
            return new NetworkConfiguration(this);
        }
    }


    @Override
    public int hashCode() {
        // Accumulates every field with the usual multiplier of 31, in parcel order.
        // Integer.valueOf(x).hashCode() is x itself, and a Boolean hashes to 1231 for true and
        // 1237 for false. A null retry configuration contributes 0. The field set must stay the
        // same as in equals so that equal objects hash alike.
        int result = 1;
        result = 31 * result + Integer.valueOf(segmentsConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(segmentsReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestReadTimeoutMs).hashCode();
        result = 31 * result + (segmentsRetryConfiguration != null ? segmentsRetryConfiguration.hashCode() : 0);
        result = 31 * result + (drmRetryConfiguration != null ? drmRetryConfiguration.hashCode() : 0);
        result = 31 * result + (provisioningRetryConfiguration != null ? provisioningRetryConfiguration.hashCode() : 0);
        result = 31 * result + (manifestRetryConfiguration != null ? manifestRetryConfiguration.hashCode() : 0);
        result = 31 * result + Integer.valueOf(drainConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmAcquisitionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(iptvReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(segmentsCallTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(thumbnailConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(thumbnailReadTimeoutMs).hashCode();
        result = 31 * result + Boolean.valueOf(allowCrossProtocolRedirects).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // After the identity shortcut, the getClass comparison means a subclass instance never
        // equals a plain NetworkConfiguration, even with identical values.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NetworkConfiguration other = (NetworkConfiguration) obj;
        // Primitives compare with ==. Retry configurations go through Util.areEqual, which accepts
        // null on either side and otherwise uses their own equals.
        return (segmentsConnectionTimeoutMs == other.segmentsConnectionTimeoutMs)
                && (segmentsReadTimeoutMs == other.segmentsReadTimeoutMs)
                && (manifestConnectionTimeoutMs == other.manifestConnectionTimeoutMs)
                && (manifestReadTimeoutMs == other.manifestReadTimeoutMs)
                && Util.areEqual(segmentsRetryConfiguration, other.segmentsRetryConfiguration)
                && Util.areEqual(drmRetryConfiguration, other.drmRetryConfiguration)
                && Util.areEqual(provisioningRetryConfiguration, other.provisioningRetryConfiguration)
                && Util.areEqual(manifestRetryConfiguration, other.manifestRetryConfiguration)
                && (drainConnectionTimeoutMs == other.drainConnectionTimeoutMs)
                && (drmConnectionTimeoutMs == other.drmConnectionTimeoutMs)
                && (drmReadTimeoutMs == other.drmReadTimeoutMs)
                && (drmAcquisitionTimeoutMs == other.drmAcquisitionTimeoutMs)
                && (dashCallbackConnectionTimeoutMs == other.dashCallbackConnectionTimeoutMs)
                && (dashCallbackReadTimeoutMs == other.dashCallbackReadTimeoutMs)
                && (iptvReadTimeoutMs == other.iptvReadTimeoutMs)
                && (segmentsCallTimeoutMs == other.segmentsCallTimeoutMs)
                && (thumbnailConnectionTimeoutMs == other.thumbnailConnectionTimeoutMs)
                && (thumbnailReadTimeoutMs == other.thumbnailReadTimeoutMs)
                && (allowCrossProtocolRedirects == other.allowCrossProtocolRedirects);

    }

    @Override
    public String toString() {
        // Lists every field for display, with retry configurations rendered by their own toString.
        // The order here differs from the parcel order and has no effect on serialization.
        return "NetworkConfiguration{" +
                "manifestConnectionTimeoutMs=" + manifestConnectionTimeoutMs +
                ", segmentsConnectionTimeoutMs=" + segmentsConnectionTimeoutMs +
                ", manifestReadTimeoutMs=" + manifestReadTimeoutMs +
                ", segmentsReadTimeoutMs=" + segmentsReadTimeoutMs +
                ", drainConnectionTimeoutMs=" + drainConnectionTimeoutMs +
                ", manifestRetryConfiguration=" + manifestRetryConfiguration +
                ", segmentsRetryConfiguration=" + segmentsRetryConfiguration +
                ", drmRetryConfiguration=" + drmRetryConfiguration +
                ", provisioningRetryConfiguration=" + provisioningRetryConfiguration +
                ", drmConnectionTimeoutMs=" + drmConnectionTimeoutMs +
                ", drmReadTimeoutMs=" + drmReadTimeoutMs +
                ", drmAcquisitionTimeoutMs=" + drmAcquisitionTimeoutMs +
                ", dashCallbackConnectionTimeoutMs=" + dashCallbackConnectionTimeoutMs +
                ", dashCallbackReadTimeoutMs=" + dashCallbackReadTimeoutMs +
                ", iptvReadTimeoutMs=" + iptvReadTimeoutMs +
                ", segmentsCallTimeoutMs=" + segmentsCallTimeoutMs +
                ", thumbnailConnectionTimeoutMs=" + thumbnailConnectionTimeoutMs +
                ", thumbnailReadTimeoutMs=" + thumbnailReadTimeoutMs +
                ", allowCrossProtocolRedirects=" + allowCrossProtocolRedirects +
                '}';
    }
}
