/*
 * Manages one OMA license for playback by acting both as the license manager and as the single
 * DrmSession it hands to renderers. The first acquireSession starts a GetLicenseTask that passes
 * fields of the DrmTodayConfiguration to the native loadLicense. The task's result becomes the
 * state (0 closed, 1 error, 2 opening, 3 opened, 4 opened with keys), and a result of 4 fires the
 * keys-loaded listener. load runs the same fetch synchronously and then stores a key set ID in the
 * SDK key store for offline use. After construction, state, openCount and pendingRelease are read
 * and written under stateLock.
 */
package com.branovex.sdk.oma;

import android.media.MediaCodec;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.drm.DrmLicenseManagerComponent;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.drm.KeyStore;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.drm.DrmSession;
import com.branovex.media3.exoplayer.drm.DrmSessionEventListener;
import com.branovex.media3.decoder.CryptoConfig;
import com.branovex.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * acquireSession returns this object, so every acquirer shares one license state and one error.
 */
final class OmaDrmSessionManager extends DrmSession implements DrmLicenseManager {
  private static final String TAG = "OmaDrmSessionManager";

  private final PlayerController playerController;

  private long handle;

  // 0 = closed, 1 = error, 2 = opening, 3 = opened, 4 = opened with keys
  private int state;
  /**
   * Set only while an asynchronous fetch exists: open creates it, onPostExecute and onCancelled
   * clear it, and closeInternal cancels it.
   */
  private GetLicenseTask licenseTask;

  private final DrmTodayConfiguration drmConfiguration;

  /**
   * Written by GetLicenseTask when a fetch fails; getError wraps whatever it holds at that moment.
   */
  private DrmTodayException error;

  /**
   * Counts how many sessions have been acquired.
   */
  private int openCount;

  /**
   * True once the last acquirer has released but close has not run; while it is set, the next
   * acquireSession reuses the current license instead of fetching again.
   */
  private boolean pendingRelease;

  private final Object stateLock = new Object();

  /**
   * The native instance is created before anything else. A timeout of -1 keeps OmaPlugin's current
   * value, and the timeouts are set on OmaPlugin itself, so they apply to its HTTP requests in
   * general.
   */
  public OmaDrmSessionManager(DrmTodayConfiguration drmConfiguration, PlayerController controller) {
    this.playerController = controller;
    this.state = 0;
    this.drmConfiguration = drmConfiguration;
    this.createInstance();

    if (controller != null) {
      controller.registerDrmSessionManager(this);
      if (controller.getNetworkConfiguration().drmConnectionTimeoutMs != -1) {
        OmaPlugin.setHttpConnectionTimeoutMs(controller.getNetworkConfiguration().drmConnectionTimeoutMs);
      }
      if (controller.getNetworkConfiguration().drmReadTimeoutMs != -1) {
        OmaPlugin.setHttpReadTimeoutMs(controller.getNetworkConfiguration().drmReadTimeoutMs);
      }
    }
  }

  /**
   * Acts only from the closed state, so a repeated call while opening or opened starts no second
   * task. It is reached under stateLock from acquireSession.
   */
  private void open() {
    if (state == 0) {
      state = 2;
      Log.d(TAG, "Updating OMA license state to " + stateToString(state));
      licenseTask = new GetLicenseTask();
      licenseTask.execute();
    }
  }

  private void closeInternal() {
    if (state != 0) {
      state = 0;
      Log.d(TAG, "Updating OMA license state to " + stateToString(state));
      if (licenseTask != null) { // Cancel any ongoing task
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a late result
        // cannot overwrite the closed state set above.
        licenseTask.cancel(true);
      }
    }
  }

  /**
   * Calls doInBackground directly on the caller's thread while holding stateLock, so getState
   * blocks until the native fetch ends. Failures do not throw: they leave state 1 with the cause
   * in error. The key is stored only after a result of 4, and a storage failure is only logged.
   */
  public void load(DrmInitData videoInitData, DrmInitData audioInitData) throws Exception {
    synchronized (stateLock) {
      state = 2;
      Log.d(TAG, "Updating OMA license state to " + stateToString(state));
      licenseTask = new GetLicenseTask();
      state = licenseTask.doInBackground();
      licenseTask = null;
      Log.i(TAG, "License data loaded");
      if (state == 4) {
        playerController.getPlayerListeners().fireLicenseKeysLoaded();
        if (!storeOfflineKey(getKeySetId())) {
          Log.e(TAG, "Failed to store license");
        }
      }
    }
  }

  public void remove(@NonNull String assetId) throws Exception {
    throw new UnsupportedOperationException("License removal for OMA not currently supported.");
  }

  /**
   * Resets the count and pendingRelease together, so the next acquireSession starts a fresh fetch;
   * nothing happens if no session was ever acquired or pending.
   */
  public void close() {
    synchronized (stateLock) {
      if (openCount > 0 || pendingRelease) {
        openCount = 0;
        pendingRelease = false;
        Log.d(TAG, "Closing all sessions, open count is " + openCount);
        closeInternal();
      }
    }
  }

  public void onComponentError(@NonNull DrmLicenseManagerComponent drmLicenseManagerComponent, @NonNull Exception e) {
  }


  /**
   * Reads back the entry that storeOfflineKey wrote under offlineId, and returns null when there
   * is no key store or no offlineId.
   */
  public byte[] getOfflineLicenseKeySetId() {
    byte[] result = null;
    KeyStore keyStore = getKeyStore();

    if (keyStore != null && drmConfiguration.offlineId != null) {
      result = keyStore.get(drmConfiguration.offlineId).keySetId;
    }
    return result;
  }

  /**
   * We don't need to manage the session here, so do nothing.
   */
  @Override
  public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
    // No op.
  }

  /**
   * Not supported.
   */
  @Override
  public void prepare() {
    // No op.
  }

  /**
   * Releases one acquired session.
   */
  @Override
  public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
    // Only lowers the shared count; releasing never closes the license by itself.
    releaseSession(this);
  }

  @Override
  public boolean sessionSharingEnabled() {
    return false;
  }

  /**
   * Not supported, no op.
   *
   * @return An empty map.
   */
  @Override
  public Map<String, String> queryKeyStatus() {
    return new HashMap<>();
  }

  @Override
  public int getState() {
    synchronized (stateLock) {
      return state;
    }
  }

  @Override
  public int getState(byte[] keyId) {
    // The key ID is ignored, because one state covers every key of the license.
    return getState();
  }

  @Override
  public boolean canHandleCryptoException(int trackType, MediaCodec.CryptoException exception, byte[] keyId) {
    return false;
  }

  @Override
  public CryptoConfig getCryptoConfig() {
    return null; // No reference required
  }

  @Override
  public DrmSession.DrmSessionException getError() {
    // A new exception is built on each call from the current error, with code 6000.
    return new DrmSession.DrmSessionException(error, 6000);
  }

  public boolean canAcquireSession(@NonNull DrmInitData drmInitData) {
    // Every init data is accepted, so getCryptoType gives CRYPTO_TYPE_FRAMEWORK for any format
    // that carries DRM init data.
    return true;
  }

  @Nullable
  public DrmSession acquirePlaceholderSession(Looper looper, int trackType, @Nullable String trackId) {
    // No op
    return null;
  }

  @Override
  public void fetchLicence(@NonNull Format format, @Nullable DrmConfiguration drmConfiguration) {

  }

  /**
   * For example, acquire (count 1, fetch starts), release (count 0, pendingRelease set), acquire
   * again: count becomes 1 and no new fetch starts, because pendingRelease was set.
   */
  @Override
  public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format, TrackOutput.Origin origin) {
    synchronized (stateLock) {
      if (openCount == 0 && !pendingRelease) {
        open();
      }
      pendingRelease = false;
      openCount++;
      Log.d(TAG, "Acquired session, open count is " + openCount);
      return this;
    }
  }

  @Override
  public int getCryptoType(@NonNull Format format) {
    return format.drmInitData != null && canAcquireSession(format.drmInitData) ? CRYPTO_TYPE_FRAMEWORK : CRYPTO_TYPE_NONE;
  }

  /**
   * One manager serves both the audio and the video renderer.
   */
  @Nullable
  @Override
  public TrackRendererPlugin.Type getTrackType() {
    return TrackRendererPlugin.Type.Other;
  }

  @Override
  public void setPlayer(@NonNull Looper playbackLooper, @NonNull PlayerId playerId) {
    // The native engine needs no playback looper.
  }

  /**
   * OMA has no scheme UUID of its own: the nil UUID.
   */
  @Override
  public UUID getSchemeUuid() {
    return new UUID(0L, 0L);
  }

  /**
   * The OMA renderers decrypt in the native engine, not through a secure decoder.
   */
  @Override
  public boolean requiresSecureDecoder(String mimeType) {
    return false;
  }

  /**
   * The count never drops below zero. At zero the license stays loaded and is only marked pending;
   * close must run to actually close it.
   */
  private void releaseSession(DrmSession drmSession) {
    synchronized (stateLock) {
      if (openCount > 0) {
        openCount--;
      }
      Log.d(TAG, "Release session, open count is " + openCount);
      if (openCount == 0) {
        pendingRelease = true;
        Log.d(TAG, "Set session to pending release");
      }
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    // Frees the native instance created in the constructor, which happens only when the garbage
    // collector finalizes this object.
    disposeInstance();
  }

  protected native void createInstance();

  protected native void disposeInstance();

  private native void loadLicense(String userId, String sessionId, String merchant, String authToken, String assetId, String variantId, String url, String activationServerUrl, boolean offline, String[] additionalAssetIds);

  native void clearCache();

  private String getWorkingDirectory() {
    return OmaPlugin.getWorkingDirectory();
  }

  /**
   * Maps the numeric state codes to names for log messages; other values print as Unknown[n].
   */
  private String stateToString(Integer state) {
    switch (state) {
      case 2:
        return "Opening";
      case 4:
        return "Opened with keys";
      case 3:
        return "Opened";
      case 0:
        return "Closed";
      case 1:
        return "Error";
      default:
        return "Unknown[" + state + "]";
    }
  }

  @Nullable
  private byte[] getKeySetId() {
    // Joins assetId and variantId with an underscore, so "a1" and "v2" give "a1_v2". Either part
    // alone is used as it is, and when both are null the result is null.
    String keySetID = null;
    if (drmConfiguration.assetId != null) {
      keySetID = drmConfiguration.assetId;
    }
    if (drmConfiguration.variantId != null) {
      if (keySetID != null) {
        keySetID = keySetID + "_" + drmConfiguration.variantId;
      } else {
        keySetID = drmConfiguration.variantId;
      }
    }
    // getBytes uses the platform default charset.
    return keySetID != null ? keySetID.getBytes() : null;
  }

  private boolean storeOfflineKey(@Nullable byte[] keySetID) {
    if (keySetID == null) {
      Log.e(TAG, "Unable to store offline key: no keySetID");
      return false;
    }
    // An empty offlineId is rejected here, although the offline flag passed to loadLicense only
    // checks for null.
    if (drmConfiguration.offlineId == null || drmConfiguration.offlineId.isEmpty()) {
      Log.e(TAG, "Unable to store offline key: no offline ID provided!");
      return false;
    }
    if (this.getKeyStore() == null) {
      Log.e(TAG, "Unable to store offline key: no offline storage supported!");
      return false;
    } else {
      Log.d(TAG, "Storing key set ID for " + drmConfiguration.offlineId);
      this.getKeyStore().add(drmConfiguration.offlineId, new DrmKeyStorage(keySetID));
      return true;
    }
  }

  private KeyStore getKeyStore() {
    return PlayerSDK.DEFAULT_KEY_STORE;
  }

  private static DrmTodayException parseInvalidResponse(String errorMessage) {
    // A null message, or one exactly equal to the bare prefix, gives code 1; anything else gives
    // code 2.
    if (errorMessage != null && !errorMessage.equals("InvalidResponse: ")) {
      String message = null;
      int index = errorMessage.indexOf("Error message ('");
      String detailedMessage;
      if (index >= 0) {
        int index2 = errorMessage.lastIndexOf("')");
        if (index2 >= 0) {
          // Takes the text between the marker and the last "')" and strips the test prefix. For
          // example, "InvalidResponse: Error message ('Test authorization failed: bad token')"
          // yields "bad token". Without the marker the message stays null.
          message = errorMessage.substring(index + "Error message ('".length(), index2);
          detailedMessage = "Test authorization failed: ";
          message = message.replace(detailedMessage, "");
        }
      }
      return new DrmTodayException("The license request could not be authorized", 2, message);
    } else {
      return new DrmTodayException("Invalid request send to DRMtoday", 1);
    }
  }

  /**
   * Returns the new state code: 4 on success, 0 when interrupted, and 1 on any failure after
   * storing the cause in error.
   */
  private class GetLicenseTask extends AsyncTask<Object, Integer, Integer> {

    @Override
    protected Integer doInBackground(Object... args) {
      try {
        Log.d(TAG, "Getting OMA license");
        return this.getLicenseFromDrmTodayMobile();
      } catch (InterruptedException e) {
        // Expected
        return 0;
      } catch (DrmTodayException e) {
        error = e;
        return 1;
      } catch (IOException e) {
        // An IOException caused by a DrmTodayException keeps that cause's code; any other becomes
        // code 4.
        if (e.getCause() != null && e.getCause() instanceof DrmTodayException) {
          error = (DrmTodayException) e.getCause();
        } else {
          error = new DrmTodayException("Unable to acquire license", 4, e);
        }
        return 1;
      } catch (NullPointerException e) {
        // Will be thrown by JNI
        if (e.getMessage().equals("KeyNotFoundException")) {
          error = new DrmTodayException("License Key not found", 3);
        } else if (e.getMessage().startsWith("InvalidResponse")) {
          error = parseInvalidResponse(e.getMessage());
        } else if (e.getMessage().equals("CertificateChainException")) {
          error = new DrmTodayException("Invalid Certificate Chain", 5);
        } else if (e.getMessage().equals("DeviceTimeError")) {
          error = new DrmTodayException("Device Time Error", 0);
        } else if (e.getMessage().equals("DeviceActivationError")) {
          error = new DrmTodayException("Device Activation Time Error", 0);
        } else {
          error = new DrmTodayException("An error occurred during license acquisition", 0, e);
        }
        return 1;
      } catch (Exception e) {
        error = new DrmTodayException("An error occurred during license acquisition", 0, e);
        return 1;
      }
    }

    private Integer getLicenseFromDrmTodayMobile() throws IOException, DrmTodayException, InterruptedException {
      // When additionalAssetIds is null, an empty array is passed, so the native call always
      // receives an array.
      String[] additionalRoIds = new String[drmConfiguration.additionalAssetIds == null ? 0 : drmConfiguration.additionalAssetIds.size()];
      if (drmConfiguration.additionalAssetIds != null) {
        additionalRoIds = drmConfiguration.additionalAssetIds.toArray(additionalRoIds);
      }
      loadLicense(
          drmConfiguration.userId,
          drmConfiguration.sessionId,
          drmConfiguration.merchant,
          drmConfiguration.authToken,
          drmConfiguration.assetId,
          drmConfiguration.variantId,
          drmConfiguration.getUrl(),
          drmConfiguration.getOmaActivationServerUrl(),
          drmConfiguration.offlineId != null,
          additionalRoIds);
      // Reached only if loadLicense returns without throwing.
      return 4;
    }

    @Override
    protected void onPostExecute(Integer newState) {
      synchronized (stateLock) {
        // AsyncTask runs this on the main thread after a fetch that was not cancelled, so a newly
        // applied state is published under the same lock that getState uses.
        state = newState;
        Log.d(TAG, "Updating OMA license state to " + stateToString(newState));
        licenseTask = null;
        if (state == 4) {
          playerController.getPlayerListeners().fireLicenseKeysLoaded();
        }
      }
    }

    @Override
    protected void onCancelled() {
      // Only drops the reference; the state stays as closeInternal set it.
      licenseTask = null;
    }
  }
}
