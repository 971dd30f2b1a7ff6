/*
 * Implemented by a host (typically the Activity that is a view's Context) that can hand out the
 * player view it shows, so UI parts such as the controller view find it without being given it.
 */
package com.branovex.android.views;

import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;

public interface PlayerViewProvider {

    /**
     * @return The player view, or null if there is none at the moment.
     */
    @Nullable
    IPlayerView getPlayerView();
}
