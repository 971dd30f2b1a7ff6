/*
 * Implemented by the activity that hosts the debug list fragments (stats, renditions, track
 * selections, downloads): it always has the player view whose controller they follow.
 */
package com.branovex.sdk.debug.view;

import androidx.annotation.NonNull;

import com.branovex.android.player.IPlayerView;
import com.branovex.android.views.PlayerViewProvider;

public interface ExtendedPlayerViewProvider extends PlayerViewProvider {
    @NonNull
    @Override
    IPlayerView getPlayerView();
}
