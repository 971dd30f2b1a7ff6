package com.branovex.android;

import android.content.Context;

import com.branovex.LicenseLoader;
import com.branovex.SimpleLicenseLoader;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.GoogleDNSConnectivityCheck;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Tests begin behind the licence check: this puts PlayerSDK into the state that init leaves once
 * the licence step has passed (application context and the caller's LicenseLoader stored, the
 * defaults init fills in, the post-licence step run, plugins initialised). No licence is checked
 * or made. The connectivity check points at this machine.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void initBehindLicence(Context context) {
        initBehindLicence(context, new SimpleLicenseLoader(null));
    }

    public static void initBehindLicence(Context context, LicenseLoader licenseLoader) {
        PlayerSDK.deinit();
        GoogleDNSConnectivityCheck.HOST = "127.0.0.1";
        // What init does before its licence step.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            PlayerSDK.register(new com.branovex.android.adverts.HlsInterstitialPlugin());
        }
        try {
            Context app = context.getApplicationContext();
            set("ctx", app);
            PlayerSDK.licenseLoader = licenseLoader;
            set("initializerCreated", true);
            PlayerSDK.DEFAULT_KEY_STORE = new SharedPreferencesKeyStore(app);
            PlayerSDK.CONNECTIVITY_CHECKER = new GoogleDNSConnectivityCheck(app);
            if (PlayerSDK.TRACK_TYPE_PROVIDER == null) {
                PlayerSDK.TRACK_TYPE_PROVIDER = new com.branovex.android.player.DefaultTrackTypeProvider();
            }
            ((Semaphore) get("initializerLock")).acquire();
            Method post = PlayerSDK.class.getDeclaredMethod("postLicenseLoading");
            post.setAccessible(true);
            post.invoke(null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Back to the state before init, as PlayerSDK's own test reset leaves it. View registrations
     * the test queued finish first: one that ran later would find no licence loader and fail its
     * controller in whatever test runs then.
     */
    public static void reset() {
        try {
            Field queue = com.branovex.android.player.ViewLoader.class.getDeclaredField("registerExecutorService");
            queue.setAccessible(true);
            ((ExecutorService) queue.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (ReflectiveOperationException | InterruptedException | ExecutionException | TimeoutException e) {
            throw new AssertionError(e);
        }
        PlayerSDK.deinit();
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = PlayerSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object get(String name) throws ReflectiveOperationException {
        Field field = PlayerSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
