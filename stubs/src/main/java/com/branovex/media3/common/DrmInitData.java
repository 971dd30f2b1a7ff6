/* Stand-in for the media3 fork's DrmInitData (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * DRM initialization data of a stream: one SchemeData per DRM system. The fork's SchemeData also
 * carries key ids and the DASH-IF license (Laurl) and authorization (Authzurl) URLs from the
 * manifest.
 */
public final class DrmInitData {

    /** A DASH-IF license server URL with its licenseType attribute. */
    public static final class Laurl {
        public final String url;
        @Nullable
        public final String licenseType;

        public Laurl(String url, @Nullable String licenseType) {
            this.url = url;
            this.licenseType = licenseType;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Laurl)) {
                return false;
            }
            Laurl other = (Laurl) obj;
            return Objects.equals(url, other.url) && Objects.equals(licenseType, other.licenseType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, licenseType);
        }

        @Override
        public String toString() {
            return "Laurl(" + url + ", " + licenseType + ")";
        }
    }

    /** A DASH-IF authorization URL with its authzType attribute. */
    public static final class Authzurl {
        public final String url;
        @Nullable
        public final String authzType;

        public Authzurl(String url, @Nullable String authzType) {
            this.url = url;
            this.authzType = authzType;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Authzurl)) {
                return false;
            }
            Authzurl other = (Authzurl) obj;
            return Objects.equals(url, other.url) && Objects.equals(authzType, other.authzType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, authzType);
        }

        @Override
        public String toString() {
            return "Authzurl(" + url + ", " + authzType + ")";
        }
    }

    /** Initialization data for one DRM system. */
    public static final class SchemeData {
        private final UUID uuid;
        @Nullable
        public final String licenseServerUrl;
        public final String mimeType;
        @Nullable
        public final byte[] data;
        @Nullable
        public final UUID[] keyIds;
        @Nullable
        public final Laurl[] dashifLaurls;
        @Nullable
        public final Authzurl[] dashifAuthzurls;

        public SchemeData(UUID uuid, String mimeType, @Nullable byte[] data) {
            this(uuid, null, mimeType, data);
        }

        public SchemeData(UUID uuid, @Nullable String licenseServerUrl, String mimeType,
                @Nullable byte[] data) {
            this(uuid, licenseServerUrl, mimeType, data, null, null, null);
        }

        public SchemeData(UUID uuid, @Nullable String licenseServerUrl, String mimeType,
                @Nullable byte[] data, @Nullable UUID[] keyIds, @Nullable Laurl[] dashifLaurls,
                @Nullable Authzurl[] dashifAuthzurls) {
            // Stores uuid and mimeType as given, so a null uuid is accepted here and fails only
            // later, in equals, hashCode or matchesUUID; Media3's SchemeData rejects a null uuid
            // or mime type in this constructor.
            this.uuid = uuid;
            this.licenseServerUrl = licenseServerUrl;
            this.mimeType = mimeType;
            this.data = data;
            this.keyIds = keyIds;
            this.dashifLaurls = dashifLaurls;
            this.dashifAuthzurls = dashifAuthzurls;
        }

        public UUID getUuid() {
            return uuid;
        }

        /** True for the given scheme, and for any scheme when this data is for UUID_NIL. */
        public boolean matches(UUID schemeUuid) {
            return C.UUID_NIL.equals(uuid) || schemeUuid.equals(uuid);
        }

        /** True when both are for the same DRM system. */
        public boolean matchesUUID(SchemeData other) {
            return uuid.equals(other.uuid);
        }

        public boolean canReplace(SchemeData other) {
            return hasData() && !other.hasData() && matches(other.uuid);
        }

        public boolean hasData() {
            return data != null;
        }

        public SchemeData copyWithData(@Nullable byte[] data) {
            return new SchemeData(uuid, licenseServerUrl, mimeType, data, keyIds, dashifLaurls,
                    dashifAuthzurls);
        }

        public SchemeData copyWithLaurls(@Nullable Laurl[] laurls) {
            return new SchemeData(uuid, licenseServerUrl, mimeType, data, keyIds, laurls,
                    dashifAuthzurls);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SchemeData)) {
                return false;
            }
            SchemeData other = (SchemeData) obj;
            return uuid.equals(other.uuid) && Objects.equals(licenseServerUrl, other.licenseServerUrl)
                    && Objects.equals(mimeType, other.mimeType) && Arrays.equals(data, other.data)
                    && Arrays.equals(keyIds, other.keyIds)
                    && Arrays.equals(dashifLaurls, other.dashifLaurls)
                    && Arrays.equals(dashifAuthzurls, other.dashifAuthzurls);
        }

        @Override
        public int hashCode() {
            int result = uuid.hashCode();
            result = 31 * result + Objects.hashCode(licenseServerUrl);
            result = 31 * result + Objects.hashCode(mimeType);
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }

    @Nullable
    public final String schemeType;
    public final int schemeDataCount;

    private final SchemeData[] schemeDatas;

    public DrmInitData(SchemeData... schemeDatas) {
        this(null, schemeDatas);
    }

    public DrmInitData(List<SchemeData> schemeDatas) {
        this(null, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(@Nullable String schemeType, List<SchemeData> schemeDatas) {
        this(schemeType, schemeDatas.toArray(new SchemeData[0]));
    }

    public DrmInitData(@Nullable String schemeType, SchemeData... schemeDatas) {
        this.schemeType = schemeType;
        // Keeps the caller's order, whereas Media3's DrmInitData sorts its scheme datas by UUID
        // here. As a result, get(index) can return a different entry than in Media3, and
        // DrmInitData(a, b) does not equal DrmInitData(b, a) unless a equals b, because equals and
        // hashCode compare the arrays in order.
        this.schemeDatas = schemeDatas.clone();
        this.schemeDataCount = schemeDatas.length;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    public DrmInitData copyWithSchemeType(@Nullable String schemeType) {
        return Objects.equals(this.schemeType, schemeType) ? this
                : new DrmInitData(schemeType, schemeDatas);
    }

    /**
     * The license URL to use among the manifest's DASH-IF Laurls: the first one whose licenseType
     * is absent or "EME-1.0", else the first one; null when there are none.
     */
    @Nullable
    public static Laurl selectLaurl(@Nullable Laurl[] laurls) {
        if (laurls == null || laurls.length == 0) {
            return null;
        }
        for (Laurl laurl : laurls) {
            if (laurl != null && (laurl.licenseType == null || "EME-1.0".equalsIgnoreCase(laurl.licenseType))) {
                return laurl;
            }
        }
        return laurls[0];
    }

    /** True when both hold equal scheme datas, in any order (the scheme type is not compared). */
    public boolean hasEqualSchemeDatas(@Nullable DrmInitData other) {
        if (other == null || other.schemeDataCount != schemeDataCount) {
            return false;
        }
        List<SchemeData> remaining = new ArrayList<>(Arrays.asList(other.schemeDatas));
        for (SchemeData schemeData : schemeDatas) {
            if (!remaining.remove(schemeData)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DrmInitData)) {
            return false;
        }
        DrmInitData other = (DrmInitData) obj;
        return Objects.equals(schemeType, other.schemeType) && Arrays.equals(schemeDatas, other.schemeDatas);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(schemeType) + Arrays.hashCode(schemeDatas);
    }

}
