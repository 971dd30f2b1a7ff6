/*
 * A chart of the debug overlay that follows one player controller: it starts plotting when a
 * controller is set and stops, letting go of the controller's listeners, when it is unset.
 */
package com.branovex.sdk.debug.view;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerController;

public interface PlayerChart {
    void setPlayerController(@NonNull PlayerController playerController);

    void unsetPlayerController();
}
