/* Stand-in for the media3 fork's FrameworkMediaDrm (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.extractor.mp4.PsshAtomUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A MediaDrm without a content decryption module: it keeps sessions, licences and properties in
 * memory and does no cryptography. A key request carries the DRM init data as its body and the
 * licence server URL of the scheme data; the licence server's answer is taken as the licence.
 * Offline licences are kept for the life of the process under their key set id, so they can be
 * restored and released. When a licence is provided, the key ids known from the init data are
 * reported usable to the key status listener, on the calling thread's looper.
 */
public final class FrameworkMediaDrm implements ExoMediaDrm {

    /** Offline licences of all instances: scheme + key set id -> key ids of the licence. */
    private static final Map<String, UUID[]> OFFLINE_LICENSES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private static final class Session {
        int keyType = -1;
        boolean hasKeys;
        @Nullable
        byte[] keySetId;
        @Nullable
        UUID[] keyIds;
    }

    private final UUID uuid;
    private final boolean forceUnsecuredDecoder;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> stringProperties = new HashMap<>();
    private final Map<String, byte[]> byteArrayProperties = new HashMap<>();
    @Nullable
    private OnEventListener onEventListener;
    @Nullable
    private OnKeyStatusChangeListener onKeyStatusChangeListener;
    private boolean released;

    private FrameworkMediaDrm(UUID uuid, boolean forceUnsecuredDecoder) {
        this.uuid = uuid;
        this.forceUnsecuredDecoder = forceUnsecuredDecoder;
    }

    /**
     * A MediaDrm for the scheme.
     *
     * @param forceUnsecuredDecoder whether secure decoders are never required
     * @throws UnsupportedDrmException for the nil UUID
     */
    public static FrameworkMediaDrm newInstance(UUID uuid, boolean forceUnsecuredDecoder)
            throws UnsupportedDrmException {
        // Any scheme other than the nil UUID is accepted here, unlike the platform MediaDrm, which
        // fails with UnsupportedSchemeException for a scheme the device does not support, reported
        // as REASON_UNSUPPORTED_SCHEME.
        if (uuid == null || C.UUID_NIL.equals(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        return new FrameworkMediaDrm(uuid, forceUnsecuredDecoder);
    }

    @Override
    public synchronized void setOnEventListener(@Nullable OnEventListener listener) {
        onEventListener = listener;
    }

    @Override
    public synchronized void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener listener) {
        onKeyStatusChangeListener = listener;
    }

    @Override
    public synchronized byte[] openSession() throws MediaDrmException {
        checkNotReleased();
        byte[] sessionId = newId();
        sessions.put(key(sessionId), new Session());
        return sessionId;
    }

    @Override
    public synchronized void closeSession(byte[] sessionId) {
        sessions.remove(key(sessionId));
    }

    @Override
    public synchronized KeyRequest getKeyRequest(byte[] scope,
            @Nullable List<DrmInitData.SchemeData> schemeDatas, int keyType,
            @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException {
        checkNotReleased();
        if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
            if (!OFFLINE_LICENSES.containsKey(licenseKey(scope))) {
                throw new IllegalArgumentException("Unknown key set id");
            }
            return new KeyRequest(scope.clone(), "", KeyRequest.REQUEST_TYPE_RELEASE, null);
        }
        Session session = getSession(scope);
        DrmInitData.SchemeData schemeData = null;
        if (schemeDatas != null) {
            for (DrmInitData.SchemeData candidate : schemeDatas) {
                if (candidate.matches(uuid)) {
                    schemeData = candidate;
                    break;
                }
            }
            if (schemeData == null && !schemeDatas.isEmpty()) {
                schemeData = schemeDatas.get(0);
            }
        }
        int requestType = session.hasKeys ? KeyRequest.REQUEST_TYPE_RENEWAL : KeyRequest.REQUEST_TYPE_INITIAL;
        session.keyType = keyType;
        if (schemeData == null) {
            return new KeyRequest(new byte[0], "", requestType, null);
        }
        session.keyIds = keyIdsOf(schemeData);
        return new KeyRequest(schemeData.data != null ? schemeData.data.clone() : new byte[0],
                schemeData.licenseServerUrl != null ? schemeData.licenseServerUrl : "", requestType,
                schemeData.dashifLaurls);
    }

    @Nullable
    @Override
    public byte[] provideKeyResponse(byte[] scope, byte[] response)
            throws NotProvisionedException, DeniedByServerException {
        List<KeyStatus> usableKeys;
        OnKeyStatusChangeListener listener;
        byte[] keySetId;
        synchronized (this) {
            checkNotReleased();
            Session session = sessions.get(key(scope));
            if (session == null) {
                // A key set id: the answer to a release request.
                if (OFFLINE_LICENSES.remove(licenseKey(scope)) == null) {
                    throw new IllegalArgumentException("Unknown session or key set id");
                }
                return new byte[0];
            }
            // Any non-empty answer is taken as a valid licence, whereas a real MediaDrm hands the
            // response to its content decryption module, which parses and checks it.
            if (response == null || response.length == 0) {
                throw new DeniedByServerException("Empty licence response");
            }
            session.hasKeys = true;
            keySetId = new byte[0];
            if (session.keyType == MediaDrm.KEY_TYPE_OFFLINE) {
                keySetId = newId();
                session.keySetId = keySetId;
                OFFLINE_LICENSES.put(licenseKey(keySetId),
                        session.keyIds != null ? session.keyIds : new UUID[0]);
            }
            usableKeys = usableKeyStatuses(session.keyIds);
            listener = onKeyStatusChangeListener;
        }
        notifyKeyStatus(listener, scope, usableKeys);
        return keySetId;
    }

    /**
     * The provisioning request is always empty in this stub, whereas a real MediaDrm builds one
     * from its content decryption module for the provisioning server.
     */
    @Override
    public ProvisionRequest getProvisionRequest() {
        // Sessions open without provisioning, so there is nothing to request.
        return new ProvisionRequest(new byte[0], "");
    }

    /**
     * The response is ignored and nothing changes, whereas a real MediaDrm gives it to its content
     * decryption module to finish provisioning.
     */
    @Override
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
    }

    @Override
    public synchronized Map<String, String> queryKeyStatus(byte[] sessionId) {
        Map<String, String> status = new HashMap<>();
        Session session = sessions.get(key(sessionId));
        // These entries are fixed strings built from the session's own flags; a real MediaDrm
        // returns whatever its content decryption module reports for the session.
        if (session != null && session.hasKeys) {
            boolean offline = session.keyType == MediaDrm.KEY_TYPE_OFFLINE;
            status.put("LicenseType", offline ? "Offline" : "Streaming");
            status.put("PlayAllowed", "True");
            status.put("PersistAllowed", offline ? "True" : "False");
            status.put("RenewAllowed", "True");
        }
        return status;
    }

    /** No content decryption module: secure decoders are never required. */
    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        return false;
    }

    @Override
    public synchronized void release() {
        released = true;
        sessions.clear();
        onEventListener = null;
        onKeyStatusChangeListener = null;
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        List<KeyStatus> usableKeys;
        OnKeyStatusChangeListener listener;
        synchronized (this) {
            checkNotReleased();
            Session session = getSession(sessionId);
            UUID[] keyIds = OFFLINE_LICENSES.get(licenseKey(keySetId));
            if (keyIds == null) {
                throw new IllegalArgumentException("Unknown key set id");
            }
            session.hasKeys = true;
            session.keyType = MediaDrm.KEY_TYPE_OFFLINE;
            session.keySetId = keySetId.clone();
            session.keyIds = keyIds;
            usableKeys = usableKeyStatuses(keyIds);
            listener = onKeyStatusChangeListener;
        }
        notifyKeyStatus(listener, sessionId, usableKeys);
    }

    /** A property set before; reading one that was never set fails as on a device without it. */
    @Override
    public synchronized String getPropertyString(String propertyName) {
        String value = stringProperties.get(propertyName);
        if (value == null) {
            throw new IllegalStateException("Property not available: " + propertyName);
        }
        return value;
    }

    @Override
    public synchronized byte[] getPropertyByteArray(String propertyName) {
        byte[] value = byteArrayProperties.get(propertyName);
        if (value == null) {
            throw new IllegalStateException("Property not available: " + propertyName);
        }
        return value.clone();
    }

    @Override
    public synchronized void setPropertyString(String propertyName, String value) {
        stringProperties.put(propertyName, value);
    }

    @Override
    public synchronized void setPropertyByteArray(String propertyName, byte[] value) {
        byteArrayProperties.put(propertyName, value.clone());
    }

    @Override
    public synchronized FrameworkCryptoConfig createCryptoConfig(byte[] sessionId)
            throws MediaCryptoException {
        getSession(sessionId);
        return new FrameworkCryptoConfig(uuid, sessionId, forceUnsecuredDecoder);
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("MediaDrm released");
        }
    }

    private Session getSession(byte[] sessionId) {
        Session session = sessions.get(key(sessionId));
        if (session == null) {
            throw new IllegalArgumentException("Unknown session id");
        }
        return session;
    }

    private void notifyKeyStatus(@Nullable OnKeyStatusChangeListener listener, byte[] sessionId,
            List<KeyStatus> keyStatuses) {
        if (listener == null || keyStatuses.isEmpty()) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        byte[] id = sessionId.clone();
        new Handler(looper).post(() -> listener.onKeyStatusChange(this, id, keyStatuses, true));
    }

    private static List<KeyStatus> usableKeyStatuses(@Nullable UUID[] keyIds) {
        List<KeyStatus> statuses = new ArrayList<>();
        if (keyIds != null) {
            for (UUID keyId : keyIds) {
                ByteBuffer buffer = ByteBuffer.allocate(16);
                buffer.putLong(keyId.getMostSignificantBits()).putLong(keyId.getLeastSignificantBits());
                statuses.add(new KeyStatus(MediaDrm.KeyStatus.STATUS_USABLE, buffer.array()));
            }
        }
        return statuses;
    }

    /** The key ids of the scheme data, or those of its pssh box. */
    @Nullable
    private static UUID[] keyIdsOf(DrmInitData.SchemeData schemeData) {
        if (schemeData.keyIds != null) {
            return schemeData.keyIds;
        }
        return schemeData.data != null ? PsshAtomUtil.parseKeyIds(schemeData.data) : null;
    }

    private String licenseKey(byte[] keySetId) {
        return uuid + "/" + key(keySetId);
    }

    private static String key(byte[] id) {
        return Arrays.toString(id);
    }

    private static byte[] newId() {
        return ByteBuffer.allocate(8).putLong(NEXT_ID.getAndIncrement()).array();
    }
}
