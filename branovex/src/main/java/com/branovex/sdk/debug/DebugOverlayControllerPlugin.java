/*
 * Player controller plugin that gives each player controller a new overlay controller component,
 * built with the overlay position set when the plugin was created.
 */
package com.branovex.sdk.debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class DebugOverlayControllerPlugin implements PlayerControllerPlugin {

    private final DebugPlugin.DebugOverlayPosition debugOverlayPosition;

    DebugOverlayControllerPlugin(@NonNull DebugPlugin.DebugOverlayPosition debugOverlayPosition) {
        this.debugOverlayPosition = debugOverlayPosition;
    }

    @Nullable
    @Override
    public Component create(PlayerController playerController) {
        // The controller argument is not used here; each component gets the same stored position.
        return new OverlayControllerComponent(debugOverlayPosition);
    }
}
