/*
 * Acts as both the DRM session manager and the only session it hands out, fetching an OMA license
 * through native code using a DrmTodayConfiguration. acquireSession calls open, which runs
 * GetLicenseTask in the background, and only from the closed state. load runs the same task body
 * on the caller's thread and then saves an offline key set id. These paths, releaseSession and the
 * task's completion all change state and licenseTask under stateLock. Failures are kept in the
 * error field as a DrmTodayException, which getError wraps. The native instance is created in the
 * constructor and disposed in finalize.
 */
package com.branovex.sdk.oma;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
final class OmaDrmSessionManager implements DrmLicenseManager<FrameworkMediaCrypto>, DrmSession<FrameworkMediaCrypto> {

    private static final String TAG = "OmaDrmSessionManager";
    private long handle;

    private final Object stateLock = new Object();
    private final DrmTodayConfiguration drmConfiguration;
    private final PlayerController playerController;

    private int state;
    private GetLicenseTask licenseTask;
    private DrmTodayException error;

    /**
     * A null controller skips registration; OmaPlugin.deleteLocalLicenses relies on this to build
     * a throwaway instance with null arguments. createInstance runs in every case, so even that
     * instance has a native side for clearCache.
     */
    public OmaDrmSessionManager(DrmTodayConfiguration drm, PlayerController controller) {
        this.playerController = controller;
        this.state = 0;
        this.drmConfiguration = drm;

        createInstance();

        if(controller != null) {
            controller.registerDrmSession(this);
        }
    }

    /**
     * Calls made while opening or opened do nothing, so a license is requested once per change
     * from closed to opening; the result arrives later in onPostExecute.
     */
    public void open() {
        synchronized (stateLock) {
            if (state == STATE_CLOSED) {
                state = STATE_OPENING;
                Log.d(TAG, "Updating OMA license state to " + stateToString(state));
                licenseTask = new GetLicenseTask();
                licenseTask.execute();
            }
        }
    }

    /**
     * Blocks the caller for the whole license request while holding stateLock, so getState and
     * releaseSession wait until it finishes. Calling doInBackground directly bypasses AsyncTask,
     * so onPostExecute never runs; this method therefore fires the keys-loaded event itself and
     * then tries to save the key set id for offline use.
     */
    public void load(final DrmInitData videoDrmInitData, final DrmInitData audioDrmInitData) throws Exception {
        synchronized (stateLock) {
            state = STATE_OPENING;
            Log.d(TAG, "Updating OMA license state to " + stateToString(state));
            licenseTask = new GetLicenseTask();
            state = licenseTask.doInBackground();
            licenseTask = null;

            Log.i(TAG, "License data loaded");
            if(state == STATE_OPENED_WITH_KEYS) {
                playerController.getPlayerListeners().fireLicenseKeysLoaded();
                // Storing fails without an exception when the asset and variant ids, the offline
                // id or the key store are missing; only a log line reports it.
                boolean success = storeOfflineKey(getKeySetId());
                if(!success) {
                    Log.e(TAG, "Failed to store license");
                }
            }
        }
    }

    @Override
    public void close() {
        releaseSession(null);
    }

    /**
     * Returns null when the controller has no key store or no offline id is configured; otherwise
     * it returns the bytes stored under the offline id.
     */
    public byte[] getOfflineLicenseKeySetId() {
        byte[] keySetId = null;
        KeyStore keyStore = playerController.getKeyStore();
        if (keyStore != null && drmConfiguration.offlineId != null) {
            keySetId = keyStore.get(drmConfiguration.offlineId);
        }
        return keySetId;
    }

    @NonNull
    public Map<String, String> queryKeyStatus() {
        // Key status is not reported; return an empty result.
        return new HashMap<>();
    }

    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public int getState(byte[] sessionId) {
        return getState();
    }

    @Nullable
    @Override
    public FrameworkMediaCrypto getMediaCrypto() {
        return null;
    }

    /**
     * A new wrapper is made on every call, and it wraps null when no failure has been recorded.
     */
    public DrmSessionException getError() {
        return new DrmSessionException(error);
    }

    @Override
    public boolean canAcquireSession(@NonNull DrmInitData drmInitData) {
        return true;
    }

    @Override
    public DrmSession<FrameworkMediaCrypto> acquireSession(Looper playbackLooper, DrmInitData drmInitData) {
        open();
        return this;
    }

    @Override
    public void releaseSession(DrmSession<FrameworkMediaCrypto> session) {
        synchronized (stateLock) {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a late
            // license result cannot overwrite the closed state set here.
            state = STATE_CLOSED;
            Log.d(TAG, "Updating OMA license state to " + stateToString(state));
            if (licenseTask != null) {
                licenseTask.cancel(true);
            }
        }
    }

    protected native void createInstance();

    protected native void disposeInstance();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        disposeInstance();
    }

    private String getWorkingDirectory() {
        return OmaPlugin.getWorkingDirectory();
    }

    private String stateToString(Integer newState) {
        switch (newState) {
            case STATE_CLOSED:
                return "Closed";
            case STATE_ERROR:
                return "Error";
            case STATE_OPENING:
                return "Opening";
            case STATE_OPENED:
                return "Opened";
            case STATE_OPENED_WITH_KEYS:
                return "Opened with keys";
            default:
                return "Unknown[" + newState + "]";
        }
    }

    /**
     * Joins the asset and variant ids with an underscore and encodes the result with the platform
     * default charset. For assetId "a1" and variantId "v2" the id is "a1_v2"; with only variantId
     * "v2" it is "v2"; with neither it is null, which storeOfflineKey rejects.
     */
    @Nullable
    private byte[] getKeySetId() {
        String keySetID = null;
        if (drmConfiguration.assetId != null) {
            keySetID = drmConfiguration.assetId;
        }
        if (drmConfiguration.variantId != null) {
            if (keySetID != null) {
                keySetID += "_" + drmConfiguration.variantId;
            } else {
                keySetID = drmConfiguration.variantId;
            }
        }
        return keySetID != null ? keySetID.getBytes() : null;
    }

    /**
     * Stores a offline license for later usage. Depending on the key set id and offline id an old key might be overwritten.
     *
     * @param keySetId optional ID of the downloaded content
     * @return true if the key was stored and false if no key was set
     */
    private boolean storeOfflineKey(@Nullable final byte[] keySetId) {
        if (keySetId == null) {
            Log.e(TAG, "Unable to store offline key: no keySetID");
            return false;
        }
        if (drmConfiguration.offlineId == null || drmConfiguration.offlineId.isEmpty()) {
            Log.e(TAG, "Unable to store offline key: no offline ID provided!");
            return false;
        }
        if (playerController.getKeyStore() == null) {
            Log.e(TAG, "Unable to store offline key: no offline storage supported!");
            return false;
        }
        Log.d(TAG, "Storing key set ID for " + drmConfiguration.offlineId);

        playerController.getKeyStore().add(drmConfiguration.offlineId, keySetId);
        return true;
    }

    native void clearCache();

    private native void loadLicense(final String userId, final String sessionId,
                                    final String merchant, final String authToken, final String assetId, final String variantId, final String licenseServerURL,
                                    final String activationServer, final boolean offline,
                                    final String[] additionalAssetIds);

    /**
     * Turns an InvalidResponse exception message into a DrmTodayException. A null or bare-prefix
     * message gives code 1. Otherwise the code is 2, with the text between "Error message ('" (16
     * characters, hence index + 16) and the last "')". For "InvalidResponse: Error message ('Test
     * authorization failed: bad token')" the custom message is "bad token". If either marker is
     * missing, the custom message stays null.
     */
    private static DrmTodayException parseInvalidResponse(String message) {
        if (message == null || message.equals("InvalidResponse: ")) {
            return new DrmTodayException("Invalid request send to DRMtoday", 1);
        }
        String customMessage = null;
        int index = message.indexOf("Error message ('");
        if (index >= 0) {
            int end = message.lastIndexOf("')");
            if (end >= 0) {
                customMessage = message.substring(index + 16, end);
                customMessage = customMessage.replace("Test authorization failed: ", "");
            }
        }
        return new DrmTodayException("The license request could not be authorized", 2, customMessage);
    }

    private class GetLicenseTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... data) {
            try {
                Log.d(TAG, "Getting OMA license");
                return getLicenseFromDrmTodayMobile();
            } catch (InterruptedException e) {
                // cancel(true) in releaseSession interrupts this thread, and returning the closed
                // state matches what releaseSession already set.
                return STATE_CLOSED;
            } catch (DrmTodayException e) {
                error = e;
            } catch (IOException e) {
                // An IOException whose cause is a DrmTodayException, as executeGet produces, is
                // unwrapped so that its code and message are kept.
                if (e.getCause() != null && e.getCause() instanceof DrmTodayException) {
                    error = (DrmTodayException) e.getCause();
                } else {
                    error = new DrmTodayException("Unable to acquire license", 4, e);
                }
            } catch (NullPointerException e) {
                if ("KeyNotFoundException".equals(e.getMessage())) {
                    error = new DrmTodayException("License Key not found", 3);
                } else if (e.getMessage() != null && e.getMessage().startsWith("InvalidResponse")) {
                    error = parseInvalidResponse(e.getMessage());
                } else if ("CertificateChainException".equals(e.getMessage())) {
                    error = new DrmTodayException("Invalid Certificate Chain", 5);
                } else if ("DeviceTimeError".equals(e.getMessage())) {
                    error = new DrmTodayException("Device Time Error", 0);
                } else if ("DeviceActivationError".equals(e.getMessage())) {
                    error = new DrmTodayException("Device Activation Time Error", 0);
                } else {
                    error = new DrmTodayException("An error occurred during license acquisition", 0, e);
                }
            } catch (Exception e) {
                error = new DrmTodayException("An error occurred during license acquisition", 0, e);
            }
            return STATE_ERROR;
        }

        private Integer getLicenseFromDrmTodayMobile() throws IOException, DrmTodayException, InterruptedException {
            // The optional additional asset ids become an array, and an empty array is used when
            // none are configured, so the native call is never passed null for this argument.
            String[] addAssets = new String[drmConfiguration.additionalAssetIds == null ? 0 : drmConfiguration.additionalAssetIds.size()];
            if (drmConfiguration.additionalAssetIds != null) {
                addAssets = drmConfiguration.additionalAssetIds.toArray(addAssets);
            }
            // Any exception from the native call skips the return below and is classified in
            // doInBackground; a normal return is treated as keys loaded.
            OmaDrmSessionManager.this.loadLicense(
                drmConfiguration.userId,
                drmConfiguration.sessionId,
                drmConfiguration.merchant,
                drmConfiguration.authToken,
                drmConfiguration.assetId,
                drmConfiguration.variantId,
                drmConfiguration.getUrl(),
                drmConfiguration.getOmaActivationServerUrl(),
                drmConfiguration.offlineId != null,
                addAssets);
            return STATE_OPENED_WITH_KEYS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread only for a task that was not cancelled. It publishes the
            // result state and fires the keys-loaded event only on success.
            synchronized (stateLock) {
                state = result;
                Log.d(TAG, "Updating OMA license state to " + stateToString(state));
                licenseTask = null;
                if (state == STATE_OPENED_WITH_KEYS) {
                    playerController.getPlayerListeners().fireLicenseKeysLoaded();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference so a later open or load starts a fresh task; state was already
            // set to closed by the releaseSession call that cancelled the task.
            licenseTask = null;
        }
    }

}
