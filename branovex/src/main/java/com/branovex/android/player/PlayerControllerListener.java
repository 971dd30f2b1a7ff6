/*
 * Callback contract for the lifecycle of a PlayerController: its player was released (it may be
 * opened again) or the controller was destroyed for good.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Listener for PlayerController lifecycle events.
 */
public interface PlayerControllerListener {

    void onRelease(@NonNull PlayerController playerController);

    void onDestroy(@NonNull PlayerController playerController);
}
