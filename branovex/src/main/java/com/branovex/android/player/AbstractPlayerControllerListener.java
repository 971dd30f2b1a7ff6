/*
 * PlayerControllerListener with empty bodies, so that a listener overrides only the lifecycle
 * event it cares about.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Adapter for {@link PlayerControllerListener}: every method does nothing.
 */
public abstract class AbstractPlayerControllerListener implements PlayerControllerListener {

    @Override
    public void onRelease(@NonNull PlayerController playerController) {
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
    }
}
