/*
 * Registers Broadpeak support with the player SDK: the plugin stores the webservice URL and
 * multipath flag, register() hands PlayerSDK an inner ControllerPlugin, and that factory builds a
 * new BroadpeakControllerExtension for each PlayerController passed to create, all sharing the
 * stored settings.
 */
package com.branovex.sdk.broadpeak;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

/**
 * Plugin to integrate Broadpeak into your app.
 *
 * <p>Usage:</p>
 * <pre>
 * {@code
 * PlayerSDK.register(new BroadpeakPlugin("_broadpeak webservice url_", true));
 * }
 * </pre>
 */
public class BroadpeakPlugin extends Plugin {

    private static final String TAG = "BroadpeakPlugin";

    private final String analyticsUrl;

    private final boolean allowMultipath;

    /**
     * @param analyticsUrl    Webservice URL provided by broadpeak.
     * @param allowMultipath If multipath should be allowed.
     */
    public BroadpeakPlugin(@NonNull String analyticsUrl, boolean allowMultipath) {
        // @NonNull is not enforced at runtime, so a null URL is rejected here rather than reaching
        // OTTClient init in every extension.
        if (analyticsUrl == null) {
            throw new NullPointerException("Broadpeak's analyticsUrl must not be null.");
        }
        this.analyticsUrl = analyticsUrl;
        this.allowMultipath = allowMultipath;
    }

    @Override
    protected void register() {
        // Only the factory is registered here; extensions are created later, one per controller.
        PlayerSDK.register(new ControllerPlugin());
        Log.i(TAG, "Initialized Broadpeak Plugin");
    }

    @Nullable
    @Override
    public String getId() {
        return "broadpeak-plugin";
    }

    private class ControllerPlugin implements PlayerControllerPlugin {

        @Nullable
        @Override
        public Component create(PlayerController playerController) {
            return new BroadpeakControllerExtension(playerController, analyticsUrl, allowMultipath);
        }
    }
}
