/*
 * A DrmConfiguration for the DRMtoday licence service. Besides the base settings (licence server
 * base URL, DRM system, offline id, ...) it carries the DRMtoday identity of the request: user,
 * session and merchant, the asset and variant, an optional upfront authorisation token, and for
 * the OMA "DRMtoday Mobile" flow the ROAP activation URL and additional asset ids. url is the
 * environment, one of the ENVIRONMENT_* base URLs or a server of the application (a local one in
 * tests). requestId identifies the configuration in crash reports. Parcelable like its base.
 */
package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.media3.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DrmTodayConfiguration extends DrmConfiguration {

    /** Licence server of the DRMtoday production environment. */
    public static final String ENVIRONMENT_PRODUCTION = "https://lic.drmtoday.com";
    /** Licence server of the DRMtoday staging environment. */
    public static final String ENVIRONMENT_STAGING = "https://lic.staging.drmtoday.com";
    /** Licence server of the DRMtoday test environment. */
    public static final String ENVIRONMENT_TEST = "https://lic.test.drmtoday.com";

    public static final Creator<DrmTodayConfiguration> CREATOR = new Creator<DrmTodayConfiguration>() {
        @Override
        public DrmTodayConfiguration createFromParcel(Parcel in) {
            return new DrmTodayConfiguration(in);
        }

        @Override
        public DrmTodayConfiguration[] newArray(int size) {
            return new DrmTodayConfiguration[size];
        }
    };

    @Nullable
    public final String userId;
    @Nullable
    public final String sessionId;
    @Nullable
    public final String merchant;
    @Nullable
    public final String assetId;
    @Nullable
    public final String variantId;
    /**
     * Upfront authorisation token, sent as x-dt-auth-token; null for none.
     */
    @Nullable
    public final String authToken;
    /**
     * Whether licences come through the OMA "DRMtoday Mobile" flow.
     */
    public final boolean isDRMTodayMobile;
    /**
     * ROAP activation server of the DRMtoday Mobile flow; null for the default.
     */
    @Nullable
    public final String drmTodayMobileRoapUrl;
    /**
     * Further assets whose licences the DRMtoday Mobile flow fetches together with assetId.
     */
    @Nullable
    public final List<String> additionalAssetIds;
    /**
     * Random id of this configuration, for crash reports.
     */
    @NonNull
    public final String requestId;

    private DrmTodayConfiguration(@NonNull Builder b) {
        super(b.url, b.playClearSamplesWithoutKeys, b.drm, b.audioDrm, b.offlineId,
                b.requestParameters != null ? b.requestParameters : new Bundle(),
                b.keyRotation, b.forceWidevineL3, b.renewalThresholdMs,
                b.mediaDrmProperties != null ? b.mediaDrmProperties : new Bundle(),
                b.preferManifestUrl);
        this.userId = b.userId;
        this.sessionId = b.sessionId;
        this.merchant = b.merchant;
        this.assetId = b.assetId;
        this.variantId = b.variantId;
        this.authToken = b.authToken;
        this.isDRMTodayMobile = b.drmTodayMobile;
        this.drmTodayMobileRoapUrl = b.drmTodayMobileUrl;
        this.additionalAssetIds = b.additionalAssetIds;
        this.requestId = UUID.randomUUID().toString();
    }

    protected DrmTodayConfiguration(Parcel in) {
        super(in);
        userId = in.readString();
        sessionId = in.readString();
        merchant = in.readString();
        assetId = in.readString();
        variantId = in.readString();
        authToken = in.readString();
        isDRMTodayMobile = in.readByte() != 0;
        drmTodayMobileRoapUrl = in.readString();
        additionalAssetIds = in.createStringArrayList();
        requestId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userId);
        dest.writeString(sessionId);
        dest.writeString(merchant);
        dest.writeString(assetId);
        dest.writeString(variantId);
        dest.writeString(authToken);
        dest.writeByte((byte) (isDRMTodayMobile ? 1 : 0));
        dest.writeString(drmTodayMobileRoapUrl);
        dest.writeStringList(additionalAssetIds);
        dest.writeString(requestId);
    }

    /**
     * @return the licence server base URL
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * @return the ROAP activation server of the DRMtoday Mobile flow, or null
     */
    @Nullable
    public String getOmaActivationServerUrl() {
        return drmTodayMobileRoapUrl;
    }

    /**
     * requestId is not compared: two configurations with the same settings are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        DrmTodayConfiguration other = (DrmTodayConfiguration) obj;
        return Util.areEqual(userId, other.userId)
                && Util.areEqual(sessionId, other.sessionId)
                && Util.areEqual(merchant, other.merchant)
                && Util.areEqual(assetId, other.assetId)
                && Util.areEqual(variantId, other.variantId)
                && Util.areEqual(authToken, other.authToken)
                && isDRMTodayMobile == other.isDRMTodayMobile
                && Util.areEqual(drmTodayMobileRoapUrl, other.drmTodayMobileRoapUrl)
                && Util.areEqual(additionalAssetIds, other.additionalAssetIds);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (merchant != null ? merchant.hashCode() : 0);
        result = 31 * result + (assetId != null ? assetId.hashCode() : 0);
        result = 31 * result + (variantId != null ? variantId.hashCode() : 0);
        result = 31 * result + (authToken != null ? authToken.hashCode() : 0);
        result = 31 * result + (isDRMTodayMobile ? 1 : 0);
        result = 31 * result + (drmTodayMobileRoapUrl != null ? drmTodayMobileRoapUrl.hashCode() : 0);
        result = 31 * result + (additionalAssetIds != null ? additionalAssetIds.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "DrmTodayConfiguration {drm=" + drm + ", url='" + url + "', merchant='" + merchant
                + "', assetId='" + assetId + "', variantId='" + variantId + "'}";
    }

    /**
     * Collects the settings; get() builds a new configuration each time.
     */
    public static class Builder {
        @Nullable
        private String url;
        @Nullable
        private String userId;
        @Nullable
        private String sessionId;
        @Nullable
        private String merchant;
        @Nullable
        private String assetId;
        @Nullable
        private String variantId;
        @Nullable
        private String authToken;
        @Nullable
        private Drm drm;
        @Nullable
        private Drm audioDrm;
        @Nullable
        private String offlineId;
        private boolean drmTodayMobile;
        @Nullable
        private String drmTodayMobileUrl;
        @Nullable
        private List<String> additionalAssetIds;
        private boolean playClearSamplesWithoutKeys = DEFAULT_PLAY_CLEAR_SAMPLES_WITHOUT_KEYS;
        private boolean keyRotation = DEFAULT_KEY_ROTATION;
        private boolean forceWidevineL3 = DEFAULT_FORCE_WIDEVINE_L3;
        private long renewalThresholdMs = DEFAULT_RENEWAL_THRESHOLD;
        @Nullable
        private Bundle requestParameters;
        @Nullable
        private Bundle mediaDrmProperties;
        private boolean preferManifestUrl = PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL;

        /**
         * @param url       the licence server base URL, e.g. {@link #ENVIRONMENT_PRODUCTION}
         * @param userId    the DRMtoday user id
         * @param sessionId the DRMtoday session id
         * @param merchant  the DRMtoday merchant
         * @param assetId   the asset id, may be null
         * @param drm       the DRM system, null for {@link Drm#BestAvailable}
         */
        public Builder(@Nullable String url, @Nullable String userId, @Nullable String sessionId,
                       @Nullable String merchant, @Nullable String assetId, @Nullable Drm drm) {
            this.url = url;
            this.userId = userId;
            this.sessionId = sessionId;
            this.merchant = merchant;
            this.assetId = assetId;
            this.drm = drm;
        }

        /**
         * Copies all settings of the given configuration.
         */
        public Builder(@NonNull DrmTodayConfiguration c) {
            url = c.url;
            userId = c.userId;
            sessionId = c.sessionId;
            merchant = c.merchant;
            assetId = c.assetId;
            variantId = c.variantId;
            authToken = c.authToken;
            drm = c.drm;
            audioDrm = c.audioDrm;
            offlineId = c.offlineId;
            drmTodayMobile = c.isDRMTodayMobile;
            drmTodayMobileUrl = c.drmTodayMobileRoapUrl;
            additionalAssetIds = c.additionalAssetIds;
            playClearSamplesWithoutKeys = c.playClearSamplesWithoutKeys;
            keyRotation = c.keyRotation;
            forceWidevineL3 = c.forceWidevineL3;
            renewalThresholdMs = c.renewalThresholdMs;
            requestParameters = c.requestParameters;
            mediaDrmProperties = c.mediaDrmProperties;
            preferManifestUrl = c.preferManifestUrl;
        }

        @NonNull
        public Builder variantId(@Nullable String variantId) {
            this.variantId = variantId;
            return this;
        }

        @NonNull
        public Builder authToken(@Nullable String authToken) {
            this.authToken = authToken;
            return this;
        }

        @NonNull
        public Builder drm(@Nullable Drm drm) {
            this.drm = drm;
            return this;
        }

        @NonNull
        public Builder audioDrm(@Nullable Drm audioDrm) {
            this.audioDrm = audioDrm;
            return this;
        }

        @NonNull
        public Builder offlineId(@Nullable String offlineId) {
            this.offlineId = offlineId;
            return this;
        }

        @NonNull
        public Builder drmTodayMobile(boolean drmTodayMobile) {
            this.drmTodayMobile = drmTodayMobile;
            return this;
        }

        @NonNull
        public Builder drmTodayMobileUrl(@Nullable String drmTodayMobileUrl) {
            this.drmTodayMobileUrl = drmTodayMobileUrl;
            return this;
        }

        @NonNull
        public Builder additionalAssetIds(@Nullable List<String> additionalAssetIds) {
            this.additionalAssetIds = additionalAssetIds == null ? null : new ArrayList<>(additionalAssetIds);
            return this;
        }

        @NonNull
        public DrmTodayConfiguration get() {
            return new DrmTodayConfiguration(this);
        }
    }
}
