/* Stand-in for the media3 fork's ExoMediaDrm (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.decoder.CryptoConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A MediaDrm: sessions, key and provisioning requests and responses, properties, events. */
public interface ExoMediaDrm {

    /** Receives MediaDrm events (MediaDrm.EVENT_*). */
    interface OnEventListener {
        void onEvent(ExoMediaDrm mediaDrm, @Nullable byte[] sessionId, int event, int extra,
                @Nullable byte[] data);
    }

    /** Receives the status of the keys of a session after they changed. */
    interface OnKeyStatusChangeListener {
        void onKeyStatusChange(ExoMediaDrm mediaDrm, byte[] sessionId, List<KeyStatus> exoKeyInformation,
                boolean hasNewUsableKey);
    }

    /** The status (MediaDrm.KeyStatus.STATUS_*) of one key id. */
    final class KeyStatus {
        private final int statusCode;
        private final byte[] keyId;

        public KeyStatus(int statusCode, byte[] keyId) {
            this.statusCode = statusCode;
            this.keyId = keyId;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public byte[] getKeyId() {
            return keyId;
        }
    }

    /** A licence request: the body to send, the server URL and the manifest's DASH-IF Laurls. */
    final class KeyRequest {
        public static final int REQUEST_TYPE_INITIAL = 0;
        public static final int REQUEST_TYPE_RENEWAL = 1;
        public static final int REQUEST_TYPE_RELEASE = 2;

        private final byte[] data;
        private final String licenseServerUrl;
        private final int requestType;
        @Nullable
        private final DrmInitData.Laurl[] dashifLaurls;

        public KeyRequest(byte[] data, String licenseServerUrl, int requestType,
                @Nullable DrmInitData.Laurl[] dashifLaurls) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
            this.requestType = requestType;
            this.dashifLaurls = dashifLaurls;
        }

        public byte[] getData() {
            return data;
        }

        /** The licence server URL from the DRM data, or "" when there is none. */
        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }

        public int getRequestType() {
            return requestType;
        }

        @Nullable
        public DrmInitData.Laurl[] getDashifLaurls() {
            return dashifLaurls;
        }
    }

    /** A provisioning request: the body and the default server URL. */
    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }

    void setOnEventListener(@Nullable OnEventListener listener);

    void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener listener);

    byte[] openSession() throws MediaDrmException;

    void closeSession(byte[] sessionId);

    /**
     * A licence request for the session (scope = session id) or, for MediaDrm.KEY_TYPE_RELEASE,
     * for the offline licence (scope = key set id).
     */
    KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas,
            int keyType, @Nullable HashMap<String, String> optionalParameters)
            throws NotProvisionedException;

    /** Gives the licence to the session; returns the key set id of an offline licence. */
    @Nullable
    byte[] provideKeyResponse(byte[] scope, byte[] response)
            throws NotProvisionedException, DeniedByServerException;

    ProvisionRequest getProvisionRequest();

    void provideProvisionResponse(byte[] response) throws DeniedByServerException;

    Map<String, String> queryKeyStatus(byte[] sessionId);

    boolean requiresSecureDecoder(byte[] sessionId, String mimeType);

    void release();

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    String getPropertyString(String propertyName);

    byte[] getPropertyByteArray(String propertyName);

    void setPropertyString(String propertyName, String value);

    void setPropertyByteArray(String propertyName, byte[] value);

    CryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException;
}
