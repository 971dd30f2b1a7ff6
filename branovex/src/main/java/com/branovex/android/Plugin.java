/*
 * Base class of the SDK's plugins (player plugins, ads, analytics, downloads, UI extensions).
 * An application registers a plugin with PlayerSDK.register before PlayerSDK.init: register()
 * then registers the plugin's parts (track renderer, player, view and controller plugins) with
 * the SDK, and init(Context) runs once the SDK has been initialised. The id names the plugin in
 * the SDK's view registration; a plugin without an id is not listed there.
 */
package com.branovex.android;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A plugin of the SDK.
 */
public abstract class Plugin {

    /**
     * Called once by PlayerSDK.register; registers the plugin's parts with the SDK.
     */
    protected abstract void register();

    /**
     * Called after the SDK was initialised. Does nothing unless overridden.
     */
    public void init(@NonNull Context context) {
    }

    /**
     * The id of the plugin, or null when it has none. Null unless overridden.
     */
    @Nullable
    public String getId() {
        return null;
    }

    /**
     * Switches the plugin on or off, for plugins that can be switched. Does nothing unless
     * overridden.
     */
    public void setEnabled(boolean enabled) {
    }

    /**
     * Playback of the given analytics configuration moves to a remote receiver; a plugin may add
     * its own entries to the receiver's configuration. Does nothing unless overridden.
     */
    public void onRemotePlay(@NonNull Bundle analyticsConfiguration, @NonNull JSONObject remotePlayConfig) {
    }
}
