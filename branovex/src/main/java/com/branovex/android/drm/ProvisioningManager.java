/*
 * Provisions the device for a DRM scheme. sendProvisionRequest takes the provisioning request
 * from the MediaDrm and executes it through the licence callback on a background thread, one
 * request at a time for the whole process. The first caller for a scheme gets the server's
 * response bytes and hands them to its MediaDrm; callers that asked for the same scheme while
 * that request was running get a null response (provisioning is device-wide, so they only have
 * to retry their key requests) or the same error.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.media3.exoplayer.drm.ExoMediaDrm;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProvisioningManager {

    private static final String TAG = "ProvisioningManager";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "DrmProvisioning");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Callbacks waiting for the request running for a scheme; a scheme is a key while its request
     * runs.
     */
    private static final Map<UUID, List<ProvisionedCallback>> waiting = new HashMap<>();

    private ProvisioningManager() {
    }

    /**
     * Provisions asynchronously; the callback is called on the provisioning thread.
     */
    public static void sendProvisionRequest(@NonNull final UUID uuid,
                                            @NonNull final BranovexMediaDrm mediaDrm,
                                            @NonNull final MediaDrmCallback callback,
                                            @NonNull final ProvisionedCallback provisionedCallback) {
        synchronized (waiting) {
            List<ProvisionedCallback> callbacks = waiting.get(uuid);
            if (callbacks != null) {
                // A request for this scheme is running; its outcome is shared
                callbacks.add(provisionedCallback);
                return;
            }
            waiting.put(uuid, new ArrayList<>());
        }
        executor.execute(() -> {
            byte[] response = null;
            ProvisionException error = null;
            try {
                ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
                Log.i(TAG, "Sending provisioning request for " + uuid);
                response = callback.executeProvisionRequest(uuid, request);
            } catch (Exception e) {
                Log.e(TAG, "Provisioning failed: " + e.getMessage(), e);
                error = new ProvisionException(e);
            }
            List<ProvisionedCallback> others;
            synchronized (waiting) {
                others = waiting.remove(uuid);
            }
            deliver(provisionedCallback, response, error);
            if (others != null) {
                for (ProvisionedCallback other : others) {
                    deliver(other, null, error);
                }
            }
        });
    }

    private static void deliver(@NonNull ProvisionedCallback callback, @Nullable byte[] response,
                                @Nullable ProvisionException error) {
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(response);
        }
    }

    /**
     * Receives the outcome of a provisioning request.
     */
    public abstract static class ProvisionedCallback {
        /**
         * @param response the provisioning response to hand to the MediaDrm, or null if another
         *                 caller's request provisioned the device
         */
        public abstract void onSuccess(@Nullable Object response);

        public abstract void onError(@NonNull ProvisionException e);
    }

    /**
     * Provisioning failed; the cause tells why.
     */
    public static class ProvisionException extends Exception {
        public ProvisionException(@NonNull Exception cause) {
            super(cause.getMessage(), cause);
        }
    }
}
