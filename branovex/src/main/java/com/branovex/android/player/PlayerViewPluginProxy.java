/*
 * The view components of one PlayerView: one component from each registered PlayerViewPlugin,
 * made when the view is built, keyed by the plugin's class in registration order. A plugin that
 * returns no component or fails is skipped.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link PlayerViewPlugin.PlayerViewComponent}s of a player view.
 */
final class PlayerViewPluginProxy {

    private static final String TAG = "PlayerViewPluginProxy";

    @NonNull
    private final Map<Class, PlayerViewPlugin.PlayerViewComponent> plugins;

    private PlayerViewPluginProxy(@NonNull Map<Class, PlayerViewPlugin.PlayerViewComponent> plugins) {
        this.plugins = Collections.unmodifiableMap(plugins);
    }

    /**
     * Asks every registered player view plugin for a component.
     */
    @NonNull
    static PlayerViewPluginProxy create() {
        Map<Class, PlayerViewPlugin.PlayerViewComponent> components = new LinkedHashMap<>();
        for (PlayerViewPlugin plugin : PlayerSDK.getPlayerViewPlugins()) {
            try {
                PlayerViewPlugin.PlayerViewComponent component = plugin.create();
                if (component == null) {
                    Log.i(TAG, "No view component from " + plugin);
                    continue;
                }
                components.put(plugin.getClass(), component);
            } catch (Exception e) {
                Log.e(TAG, "Error while creating the view component of " + plugin + ": " + e.getMessage(), e);
            }
        }
        return new PlayerViewPluginProxy(components);
    }

    /**
     * The components by the class of the plugin that made them.
     */
    @NonNull
    Map<Class, PlayerViewPlugin.PlayerViewComponent> getPlugins() {
        return plugins;
    }
}
