/*
 * Holds an immutable set of DRM playback settings that can be sent through a Parcel. Every
 * deprecated constructor adds one default and forwards to the longest one, which also backs the
 * Builder. That constructor fills nulls (drm becomes Drm.BestAvailable, audioDrm follows drm,
 * requestParameters becomes an empty Bundle) and rejects a bad renewal threshold. The stored drm
 * values stay unresolved: resolvedDrm, resolvedAudioDrm and getSecurityLevel ask DrmUtils on every
 * call. writeToParcel and the Parcel constructor must keep the same field order and encodings, and
 * equals and hashCode both cover all eleven fields.
 */
package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.media3.common.C;
import com.branovex.media3.common.util.Util;
import com.branovex.utils.Validate;

public class DrmConfiguration implements Parcelable {
  /**
   * TIME_UNSET marks renewal as disabled; renewalEnabled tests for exactly this value.
   */
  protected static final long DEFAULT_RENEWAL_THRESHOLD = C.TIME_UNSET;
  protected static final boolean DEFAULT_FORCE_WIDEVINE_L3 = false;
  protected static final boolean DEFAULT_KEY_ROTATION = false;
  /**
   * Applied only by the Builder's no-argument constructor; the deprecated constructors always take
   * this flag explicitly.
   */
  protected static final boolean DEFAULT_PLAY_CLEAR_SAMPLES_WITHOUT_KEYS = true;

  @Nullable
  public final String url;

  public final boolean preferManifestUrl;

  public final boolean playClearSamplesWithoutKeys;

  @Nullable
  public final String offlineId;

  @NonNull
  public final Drm drm;

  /**
   * Never null after the public constructors: when no audio DRM is given, it takes the already
   * defaulted video drm.
   */
  @NonNull
  public final Drm audioDrm;

  @NonNull
  public final Bundle requestParameters;

  public final boolean keyRotation;

  public final boolean forceWidevineL3;

  /**
   * Either TIME_UNSET or a value of zero or more; validateRenewalThresholdMs enforces this on both
   * the constructor path and the Builder path.
   */
  public final long renewalThresholdMs;

  /**
   * Additional MediaDrm properties.
   */
  @NonNull
  public final Bundle mediaDrmProperties;

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys) {
    // The String cast picks the offlineId overload; a bare null would match both three-argument
    // constructors (String and Drm) and would not compile.
    this(url, playClearSamplesWithoutKeys, (String) null);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable String offlineId) {
    this(url, playClearSamplesWithoutKeys, null, offlineId);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm) {
    this(url, playClearSamplesWithoutKeys, drm, (String) null);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable String offlineId) {
    this(url, playClearSamplesWithoutKeys, drm, null, offlineId);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDRm, @Nullable String offlineId) {
    this(url, playClearSamplesWithoutKeys, drm, audioDRm, offlineId, new Bundle());
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                          @Nullable String offlineId, @NonNull Bundle requestParameters) {
    this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, DEFAULT_KEY_ROTATION, DEFAULT_FORCE_WIDEVINE_L3);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                          @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3) {
    this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, keyRotation, forceWidevineL3, DEFAULT_RENEWAL_THRESHOLD);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                          @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3, long renewalThresholdMs) {
    // Supplies an empty mediaDrmProperties Bundle and the SDK-wide prefer-manifest default. The
    // shorter overloads before it default requestParameters to an empty Bundle, key rotation and
    // forced Widevine L3 to false, and renewal to unset.
    this(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId, requestParameters, keyRotation, forceWidevineL3, renewalThresholdMs, new Bundle(), PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL);
  }

  @Deprecated
  public DrmConfiguration(@Nullable String url, boolean playClearSamplesWithoutKeys, @Nullable Drm drm, @Nullable Drm audioDrm,
                          @Nullable String offlineId, @NonNull Bundle requestParameters, boolean keyRotation, boolean forceWidevineL3,
                           long renewalThresholdMs, @NonNull Bundle mediaDrmProperties, boolean preferManifestUrl) {
    this.url = url;
    this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
    this.drm = drm != null ? drm : Drm.BestAvailable;
    // Order matters here: this reads this.drm after its default was applied, so passing null for
    // both gives Drm.BestAvailable for both instead of leaving audio null.
    this.audioDrm = audioDrm != null ? audioDrm : this.drm;
    this.offlineId = offlineId;
    this.requestParameters = requestParameters == null ? new Bundle() : requestParameters;
    this.keyRotation = keyRotation;
    this.forceWidevineL3 = forceWidevineL3;
    this.renewalThresholdMs = validateRenewalThresholdMs(renewalThresholdMs);
    // Stored as given; only the Builder swaps a null for an empty Bundle, and equals and hashCode
    // accept a null here.
    this.mediaDrmProperties = mediaDrmProperties;
    this.preferManifestUrl = preferManifestUrl;
  }

  /**
   * Required by the Parcelable contract; Android looks up this public static field to rebuild
   * instances from a Parcel.
   */
  public static final Creator<DrmConfiguration> CREATOR = new Creator<DrmConfiguration>() {
    @Override
    public DrmConfiguration createFromParcel(Parcel in) {
      return new DrmConfiguration(in);
    }

    @Override
    public DrmConfiguration[] newArray(int size) {
      return new DrmConfiguration[size];
    }
  };

  @Nullable
  public Drm resolvedDrm() {
    return DrmUtils.selectBestDrm(drm);
  }

  @Nullable
  public Drm resolvedAudioDrm() {
    // Audio resolution depends on the resolved video DRM, so resolvedDrm runs again on each call;
    // neither result is cached.
    return DrmUtils.selectAudioDrm(resolvedDrm(), audioDrm);
  }

  /**
   * Reads must match writeToParcel field by field. The first and last flags travel as a byte,
   * while keyRotation and forceWidevineL3 travel as an int. Both DRM values travel as enum
   * ordinals, so reordering the Drm constants changes what a stored parcel decodes to. Unlike the
   * public constructors, this path runs no validation and fills no defaults.
   */
  protected DrmConfiguration(Parcel in) {
    url = in.readString();
    playClearSamplesWithoutKeys = in.readByte() != 0x00;
    drm = Drm.values()[in.readInt()];
    audioDrm = Drm.values()[in.readInt()];
    offlineId = in.readString();
    requestParameters = in.readBundle(Bundle.class.getClassLoader());
    keyRotation = in.readInt() == 1;
    forceWidevineL3 = in.readInt() == 1;
    renewalThresholdMs = in.readLong();
    mediaDrmProperties = in.readBundle(Bundle.class.getClassLoader());
    preferManifestUrl = in.readByte() != 0x00;
  }

  /**
   * TIME_UNSET passes as the disabled marker, and any value of zero or more passes. For example, 0
   * and 30000 are returned unchanged, while -1 throws IllegalArgumentException.
   */
  protected static long validateRenewalThresholdMs(long renewalThresholdMs) {
    if (renewalThresholdMs != C.TIME_UNSET && renewalThresholdMs < 0) {
      throw new IllegalArgumentException("renewalThresholdMs = " + renewalThresholdMs + " is not permitted");
    }
    return renewalThresholdMs;
  }

  @NonNull
  public SecurityLevel getSecurityLevel() {
    final SecurityLevel securityLevel = DrmUtils.getDeviceSecurityLevel(resolvedDrm());
    // Falls back to SOFTWARE whenever DrmUtils reports no level, so callers always receive a
    // value.
    return securityLevel == null ? SecurityLevel.SOFTWARE : securityLevel;
  }

  public boolean renewalEnabled() {
    return renewalThresholdMs != C.TIME_UNSET;
  }

  @Override
  public String toString() {
    // Includes only drm, its resolved value and url, and building the string calls DrmUtils each
    // time.
    return "DrmConfiguration {" +
        "drm=" + drm +
        "resolved drm=" + resolvedDrm() +
        ", url='" + url + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeByte((byte) (playClearSamplesWithoutKeys ? 0x01 : 0x00));
    dest.writeInt(drm.ordinal());
    dest.writeInt(audioDrm.ordinal());
    dest.writeString(offlineId);
    dest.writeBundle(requestParameters);
    dest.writeInt(keyRotation ? 1 : 0);
    dest.writeInt(forceWidevineL3 ? 1 : 0);
    dest.writeLong(renewalThresholdMs);
    dest.writeBundle(mediaDrmProperties);
    dest.writeByte((byte) (preferManifestUrl ? 0x01 : 0x00));
  }

  @Override
  public int hashCode() {
    // Standard 31-multiplier fold over the same eleven fields that equals compares. DRM values
    // contribute their ordinals, and null strings or Bundles contribute 0.
    int result = 1;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + Boolean.valueOf(playClearSamplesWithoutKeys).hashCode();
    result = 31 * result + Integer.valueOf(drm.ordinal()).hashCode();
    result = 31 * result + Integer.valueOf(audioDrm.ordinal()).hashCode();
    result = 31 * result + (offlineId != null ? offlineId.hashCode() : 0);
    result = 31 * result + (requestParameters != null ? requestParameters.hashCode() : 0);
    result = 31 * result + Boolean.valueOf(keyRotation).hashCode();
    result = 31 * result + Boolean.valueOf(forceWidevineL3).hashCode();
    result = 31 * result + Long.valueOf(renewalThresholdMs).hashCode();
    result = 31 * result + (mediaDrmProperties != null ? mediaDrmProperties.hashCode() : 0);
    result = 31 * result + Boolean.valueOf(preferManifestUrl).hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Requires the exact same runtime class, so a subclass instance never equals a plain
    // DrmConfiguration even with identical fields.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final DrmConfiguration other = (DrmConfiguration) obj;
    // Strings go through Util.areEqual, which treats two nulls as equal, and Bundles go through
    // Validate.areEqual; enums and primitives are compared with ==.
    return Util.areEqual(url, other.url) &&
        playClearSamplesWithoutKeys == other.playClearSamplesWithoutKeys &&
        drm == other.drm &&
        audioDrm == other.audioDrm &&
        Util.areEqual(offlineId, other.offlineId) &&
        Validate.areEqual(requestParameters, other.requestParameters) &&
        keyRotation == other.keyRotation &&
        forceWidevineL3 == other.forceWidevineL3 &&
        renewalThresholdMs == other.renewalThresholdMs &&
        Validate.areEqual(mediaDrmProperties, other.mediaDrmProperties) &&
        preferManifestUrl == other.preferManifestUrl;
  }

  /**
   * Mutable collector of settings; get can be called repeatedly, and each call builds a new
   * configuration from the current values.
   */
  public static class Builder {

    @Nullable
    private String url;
    private boolean playClearSamplesWithoutKeys;
    @Nullable
    private String offlineId;

    @Nullable
    private Drm drm;

    @Nullable
    private Drm audioDrm;

    private boolean forceWidevineL3;

    private long renewalThresholdMs;

    @Nullable
    private Bundle requestParameters;

    @Nullable
    private Bundle mediaDrmProperties;

    private boolean keyRotation;

    private boolean preferManifestUrl;

    /**
     * drm and audioDrm stay null, so the constructor applies Drm.BestAvailable and the rule that
     * audio follows video when get runs.
     */
    public Builder() {
      renewalThresholdMs = DEFAULT_RENEWAL_THRESHOLD;
      preferManifestUrl = PlayerSDK.DEFAULT_DRM_PREFER_MANIFEST_URL;
      forceWidevineL3 = DEFAULT_FORCE_WIDEVINE_L3;
      keyRotation = DEFAULT_KEY_ROTATION;
      playClearSamplesWithoutKeys = DEFAULT_PLAY_CLEAR_SAMPLES_WITHOUT_KEYS;
    }

    /**
     * Copies the stored values, including an audioDrm that was defaulted from drm. So if a copy
     * was built from drm X with no explicit audio DRM, calling drm(Y) still leaves audio at X
     * unless audioDrm(null) is set too. The Bundle references are shared with the source, not
     * copied.
     */
    public Builder(@NonNull DrmConfiguration drmConfiguration) {
      url = drmConfiguration.url;
      playClearSamplesWithoutKeys = drmConfiguration.playClearSamplesWithoutKeys;
      offlineId = drmConfiguration.offlineId;
      drm = drmConfiguration.drm;
      audioDrm = drmConfiguration.audioDrm;
      requestParameters = drmConfiguration.requestParameters;
      keyRotation = drmConfiguration.keyRotation;
      forceWidevineL3 = drmConfiguration.forceWidevineL3;
      renewalThresholdMs = drmConfiguration.renewalThresholdMs;
      mediaDrmProperties = drmConfiguration.mediaDrmProperties;
      preferManifestUrl = drmConfiguration.preferManifestUrl;
    }

    @NonNull
    public Builder url(@Nullable String url) {
      this.url = url;
      return this;
    }

    @NonNull
    public Builder playClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
      this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
      return this;
    }

    /**
     * Determines whether to prefer the license acquisition URL sent in a playsession manifest.
     *
     * @param preferManifestUrl When <code>true</code>, the license token URL from the playsession
     *                          takes precedence over the one provided in this DRM configuration.
     *                          If set to <code>false</code>, the URL from this configuration is
     *                          used instead (if available).
     * @return builder
     */
    @NonNull
    public Builder preferManifestUrl(boolean preferManifestUrl) {
      this.preferManifestUrl = preferManifestUrl;
      return this;
    }

    @NonNull
    public Builder offlineId(@Nullable String offlineId) {
      this.offlineId = offlineId;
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
    public Builder requestParameters(@Nullable Bundle requestParameters) {
      this.requestParameters = requestParameters;
      return this;
    }

    @NonNull
    public Builder keyRotation(boolean keyRotation) {
      this.keyRotation = keyRotation;
      return this;
    }

    @NonNull
    public Builder forceWidevineL3(boolean forceWidevineL3) {
      this.forceWidevineL3 = forceWidevineL3;
      return this;
    }

    @NonNull
    public Builder renewalThresholdMs(long renewalThresholdMs) {
      // Validation happens in the setter, so an invalid threshold throws here instead of at get.
      this.renewalThresholdMs = DrmConfiguration.validateRenewalThresholdMs(renewalThresholdMs);
      return this;
    }

    /**
     * Configure additional MediaDrm properties.
     *
     * @param mediaDrmProperties Additional MediaDrm properties key-value pairs (String).
     * @return builder
     */
    @NonNull
    public Builder mediaDrmProperties(@Nullable Bundle mediaDrmProperties) {
      this.mediaDrmProperties = mediaDrmProperties;
      return this;
    }

    @NonNull
    public DrmConfiguration get() {
      // Null Bundles become fresh empty ones here, so a configuration built this way never holds a
      // null requestParameters or mediaDrmProperties.
      return new DrmConfiguration(url, playClearSamplesWithoutKeys, drm, audioDrm, offlineId,
          requestParameters != null ? requestParameters : new Bundle(),
          keyRotation,
          forceWidevineL3,
          renewalThresholdMs,
          mediaDrmProperties != null ? mediaDrmProperties : new Bundle(),
          preferManifestUrl);
    }
  }

  /**
   * Default configuration.
   */
  @NonNull
  public static final DrmConfiguration DEFAULT = new Builder().get();
}
