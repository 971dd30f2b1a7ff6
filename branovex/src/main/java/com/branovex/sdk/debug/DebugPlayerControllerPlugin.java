/*
 * Controller plugin that creates, for each player controller, a debug component bound to that
 * controller and to the one shared debug plugin.
 */
package com.branovex.sdk.debug;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class DebugPlayerControllerPlugin implements PlayerControllerPlugin {

    /**
     * The same instance is passed to every component this plugin creates.
     */
    private final DebugPlugin debugPlugin;

    DebugPlayerControllerPlugin(DebugPlugin debugPlugin) {
        this.debugPlugin = debugPlugin;
    }

    @Nullable
    @Override
    public Component create(PlayerController playerController) {
        return new DebugPlayerControllerComponent(playerController, debugPlugin);
    }
}
