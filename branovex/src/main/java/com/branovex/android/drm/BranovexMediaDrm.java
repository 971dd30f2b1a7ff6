/*
 * Wraps one FrameworkMediaDrm and passes key, provisioning, property and crypto calls straight
 * through to it, adding bookkeeping for sessions. Each successful open records a content hash of
 * the session id and releases a permit on a semaphore. That semaphore is shared by all instances
 * of the same UUID, and closing a recorded id releases another permit. If opening fails with
 * something other than a MediaDrmException, openSession waits up to five seconds for a permit and
 * tries once more. closeSession and releaseAsync queue their work on one executor thread shared by
 * every instance, so a release queued after a close runs after it.
 */
package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.FrameworkCryptoConfig;
import com.branovex.media3.exoplayer.drm.FrameworkMediaDrm;
import com.branovex.media3.exoplayer.drm.UnsupportedDrmException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper around {@link FrameworkMediaDrm} that keeps track of the opened DRM sessions.
 * <p>
 * Each instance shares a {@link Semaphore} with all other instances created for the same
 * {@link UUID}. When opening a session fails with an unexpected error, the instance waits on
 * that semaphore for a session to become available and retries once.
 * <p>
 * Sessions closed through {@link #closeSession(byte[])} and releases through
 * {@link #releaseAsync()} are executed on a single shared background thread, so that all
 * asynchronous closing calls are processed in order.
 *
 * @see android.media.MediaDrm
 */
@TargetApi(18)
public class BranovexMediaDrm {

  private static final String TAG = "BranovexMediaDrm";

  /**
   * A UUID's semaphore is created with zero permits on first use and is never removed, so all
   * instances of that UUID share one count. Every access is synchronized on the map.
   */
  private static final Map<UUID, Semaphore> sessionSemaphores = new HashMap<>();
  private static final int WAIT_FOR_SESSION_TIMEOUT_MS = 5000;

  @NonNull
  private final FrameworkMediaDrm frameworkMediaDrm;

  @NonNull
  private final Semaphore sessionSemaphore;

  /**
   * Hashing the content lets closeSessionSync match an id passed as a different array with the
   * same bytes. The set is guarded by its own monitor because closes run on the executor thread
   * while opens run on the caller's thread.
   */
  private final Set<Integer> openedSessionIdHashes;

  public static BranovexMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
    // Lookup and insert share one lock, so concurrent first calls for a UUID cannot create two
    // semaphores. Construction happens inside the lock too, and a failed construction leaves the
    // semaphore registered.
    synchronized (sessionSemaphores) {
      Semaphore semaphore = sessionSemaphores.get(uuid);
      if (semaphore == null) {
        semaphore = new Semaphore(0);
        sessionSemaphores.put(uuid, semaphore);
      }

      return new BranovexMediaDrm(uuid, semaphore);
    }
  }

  private BranovexMediaDrm(UUID uuid, @NonNull Semaphore semaphore) throws UnsupportedDrmException {
    this.frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid, PlayerSDK.FORCE_UNSECURED_DECODER);
    this.sessionSemaphore = semaphore;
    this.openedSessionIdHashes = new HashSet<>();
  }

  public void setOnEventListener(ExoMediaDrm.OnEventListener listener) {
    frameworkMediaDrm.setOnEventListener(listener);
  }

  @RequiresApi(23)
  public void setOnKeyStatusChangeListener(ExoMediaDrm.OnKeyStatusChangeListener listener) {
    frameworkMediaDrm.setOnKeyStatusChangeListener(listener);
  }

  public byte[] openSession() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
    byte[] sessionId;
    try {
      sessionId = openSessionInternal();
    } catch (Exception e) {
      // MediaDrmException and its subtypes, including NotProvisionedException and
      // ResourceBusyException, are rethrown at once. Only other exceptions, such as runtime
      // errors, get the wait and the single retry.
      if (e instanceof NotProvisionedException || e instanceof MediaDrmException) {
        throw e;
      } else {
        try {
          // We were not able to open the session, so we use a semaphore to make sure the error is
          // not caused by simultaneous processes trying to open simultaneous sessions.
          boolean acquired = sessionSemaphore.tryAcquire(WAIT_FOR_SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
          // If the retry fails too, its exception propagates instead of the first one, since only
          // InterruptedException is caught around it.
          if (acquired) {
            sessionId = openSessionInternal();
          } else {
            // We were not able to get a session released in time, then we throw the original error
            throw e;
          }
        } catch (final InterruptedException e1) {
          // An interrupted wait surfaces as the original open failure, not as
          // InterruptedException.
          throw e;
        }
      }
    }

    return sessionId;
  }

  /**
   * Returns at once; the close runs later on the shared executor, and its failures are only
   * logged.
   */
  public void closeSession(byte[] sessionId) {
    closeSessionInternal(sessionId);
  }

  /**
   * Closes the DRM session synchronously.
   *
   * <p>This method should only be used when you explicitly need synchronous behavior, for example,
   * during teardown on a non-UI thread. For most use cases, {@link #closeSession(byte[])} is
   * preferred, as it closes the session asynchronously and does not block.
   *
   * @param sessionId Session id of the session to close.
   */
  public void closeSessionSync(byte[] sessionId) {
    try {
      frameworkMediaDrm.closeSession(sessionId);
    } catch (final Exception e) {
      Log.e(TAG, "Error closing the DRM session: " + e.getMessage());
      throw e;
    }
    // Reached only after the framework close succeeded; a close that throws keeps the hash
    // recorded and releases no permit.
    boolean removed;
    synchronized (openedSessionIdHashes) {
      removed = openedSessionIdHashes.remove(Arrays.hashCode(sessionId));
    }

    // Only an id that was recorded and is still open releases a permit, so closing the same id
    // twice yields one permit and one error log.
    if (removed) {
      sessionSemaphore.release();
    } else {
      Log.e(TAG, "Trying to close DRM session with invalid sessionId");
    }
  }

  public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas,
                                              int keyType, HashMap<String, String> optionalParameters) throws NotProvisionedException {
    return frameworkMediaDrm.getKeyRequest(scope, schemeDatas, keyType, optionalParameters);
  }

  public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
    return frameworkMediaDrm.provideKeyResponse(scope, response);
  }

  public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
    return frameworkMediaDrm.getProvisionRequest();
  }

  public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
    frameworkMediaDrm.provideProvisionResponse(response);
  }

  @NonNull
  public Map<String, String> queryKeyStatus(@NonNull byte[] sessionId) {
    // Never returns null: a null map and any exception both give an empty immutable map.
    try {
      Map<String, String> status = frameworkMediaDrm.queryKeyStatus(sessionId);
      if (status != null) {
        return status;
      }
    } catch (final Exception e) {
      Log.w(TAG, "Unable to query key status!");
    }
    return Collections.emptyMap();
  }

  public boolean requiresSecureDecoder(@NonNull byte[] sessionId, @NonNull String mimeType) {
    return frameworkMediaDrm.requiresSecureDecoder(sessionId, mimeType);
  }

  /**
   * Logs and swallows every exception, so teardown code can call it without a try block.
   */
  public void release() {
    try {
      frameworkMediaDrm.release();
    } catch (final IllegalStateException e) {
      Log.e(TAG, "IllegalStateException during MediaDrm release: " + e.getMessage());
    } catch (final Exception e) {
      Log.e(TAG, "Exception during MediaDrm release (device: " + Build.MANUFACTURER + " " + Build.MODEL +
          ", Android " + Build.VERSION.SDK_INT + "): " + e.getMessage(), e);
    }
  }

  /**
   * Runs after every close queued earlier by any instance, because the executor has one thread and
   * keeps submission order.
   */
  public void releaseAsync() {
    getClosingExecutor().execute(new Runnable() {
      @Override
      public void run() {
        release();
      }
    });
  }

  public void restoreKeys(byte[] scope, byte[] keySetId) {
    frameworkMediaDrm.restoreKeys(scope, keySetId);
  }

  public String getPropertyString(String propertyName) {
    return frameworkMediaDrm.getPropertyString(propertyName);
  }

  public byte[] getPropertyByteArray(String propertyName) {
    return frameworkMediaDrm.getPropertyByteArray(propertyName);
  }

  public void setPropertyString(String propertyName, String value) {
    frameworkMediaDrm.setPropertyString(propertyName, value);
  }

  public void setPropertyByteArray(String propertyName, byte[] value) {
    frameworkMediaDrm.setPropertyByteArray(propertyName, value);
  }

  @NonNull
  public FrameworkCryptoConfig createCryptoConfig(@NonNull byte[] sessionId) throws MediaCryptoException {
    return frameworkMediaDrm.createCryptoConfig(sessionId);
  }

  @NonNull
  private byte[] openSessionInternal()
      throws android.media.NotProvisionedException, android.media.ResourceBusyException, android.media.MediaDrmException {
    // Bookkeeping follows a successful open only, so a failed open changes neither the permits nor
    // the set.
    final byte[] sessionId = frameworkMediaDrm.openSession();
    sessionSemaphore.release();
    synchronized (openedSessionIdHashes) {
      openedSessionIdHashes.add(Arrays.hashCode(sessionId));
    }
    return sessionId;
  }

  private void closeSessionInternal(final byte[] sessionId) {
    getClosingExecutor().execute(new Runnable() {
      @Override
      public void run() {
        // Catching here keeps the rethrown close error from escaping into the executor.
        try {
          closeSessionSync(sessionId);
        } catch (Exception e) {
          Log.e(TAG, "Suppress error when closing the DRM session asynchronously: " + e.getMessage());
        }
      }
    });
  }

  /**
   * Returns a single-threaded Executor for closing sessions asynchronously.
   */
  @NonNull
  private static Executor getClosingExecutor() {
    return ExecutorHolder.INSTANCE;
  }

  /**
   * Holder class for lazy initialization of the shared executor.
   */
  private static final class ExecutorHolder {
    /**
     * Class initialization on first use of getClosingExecutor creates exactly one executor per
     * process, and does so thread-safely; nothing in this class shuts it down.
     */
    @NonNull
    private static final Executor INSTANCE = Executors.newSingleThreadExecutor();
  }

  public static class BranovexMediaDrmException extends Exception {

    @IntDef({BranovexMediaDrmException.OPEN_SESSION_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    public static final int OPEN_SESSION_FAILED = 0;

    /**
     * Holds one of the Type constants; OPEN_SESSION_FAILED is the only one declared.
     */
    public final int type;

    public BranovexMediaDrmException(int type, @Nullable Throwable cause) {
      super(cause);
      this.type = type;
    }
  }
}
