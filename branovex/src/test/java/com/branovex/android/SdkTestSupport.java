package com.branovex.android;

import android.content.Context;

import com.branovex.LicenseLoader;
import com.branovex.SimpleLicenseLoader;
import com.branovex.android.drm.SharedPreferencesKeyStore;
import com.branovex.android.network.GoogleDNSConnectivityCheck;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

/**
 * Tests begin behind the licence check: this puts PlayerSDK into the state that init leaves once
 * the licence step has passed (application context and the caller's LicenseLoader stored, the
 * defaults init fills in, the post-licence step run, plugins initialised). No licence is checked
 * or made. The connectivity check points at this machine.
 */
public final class SdkTestSupport {

    /** PlayerSDK's public settings as they were before the first test changed any. */
    private static java.util.Map<Field, Object> settings;

    private SdkTestSupport() {
    }

    public static void initBehindLicence(Context context) {
        initBehindLicence(context, new SimpleLicenseLoader(null));
    }

    public static void initBehindLicence(Context context, LicenseLoader licenseLoader) {
        if (settings == null) {
            settings = new java.util.HashMap<>();
            for (Field field : PlayerSDK.class.getFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    try {
                        settings.put(field, field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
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
     * Back to the state before init, as PlayerSDK's own test reset leaves it, and without the
     * plugins a test registered (all but the SDK's own in com.branovex.android), so the next test
     * can register its own, and with PlayerSDK's public settings as they were before the first test.
     */
    public static void reset() {
        drainViewRegistrations();
        PlayerSDK.deinit();
        try {
            for (String name : new String[]{"trackRendererPlugins", "playerPlugins", "downloadablePlugins",
                    "playerViewPlugins", "playerControllerPlugins", "registeredPlugins"}) {
                ((java.util.List<?>) get(name)).removeIf(SdkTestSupport::isTestPlugin);
            }
            ((java.util.Map<?, ?>) get("pluginRegistry")).values().removeIf(SdkTestSupport::isTestPlugin);
            if (settings != null) {
                for (java.util.Map.Entry<Field, Object> setting : settings.entrySet()) {
                    setting.getKey().set(null, setting.getValue());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean isTestPlugin(Object plugin) {
        return !plugin.getClass().getName().startsWith("com.branovex.android.");
    }

    /**
     * Waits until the view registrations that opened controllers queued have run, so none of them
     * reaches a later test after PlayerSDK is reset.
     */
    private static void drainViewRegistrations() {
        try {
            Field field = Class.forName("com.branovex.android.player.ViewLoader")
                    .getDeclaredField("registerExecutorService");
            field.setAccessible(true);
            ((java.util.concurrent.ExecutorService) field.get(null)).submit(() -> { }).get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
