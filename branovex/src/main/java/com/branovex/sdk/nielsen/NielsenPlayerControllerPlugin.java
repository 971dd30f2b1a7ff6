/*
 * Registered by NielsenPlugin: gives every PlayerController built while the plugin is enabled a
 * NielsenAnalyticsSession that creates its AppSdk through the plugin. While disabled, controllers
 * get no Nielsen session.
 */
package com.branovex.sdk.nielsen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class NielsenPlayerControllerPlugin implements PlayerControllerPlugin {

    @NonNull
    private final NielsenPlugin nielsenPlugin;
    private volatile boolean enabled = true;

    NielsenPlayerControllerPlugin(@NonNull NielsenPlugin nielsenPlugin) {
        this.nielsenPlugin = nielsenPlugin;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    @Override
    public Component create(@NonNull PlayerController playerController) {
        return enabled ? new NielsenAnalyticsSession(nielsenPlugin) : null;
    }
}
