/*
 * View plugin that returns a new debug overlay component each time the player view asks for one.
 */
package com.branovex.sdk.debug;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerViewPlugin;

class DebugOverlayPlugin implements PlayerViewPlugin {
    @NonNull
    @Override
    public PlayerViewComponent create() {
        return new DebugOverlayPluginComponent();
    }
}
