/*
 * Pairs a PlayerController with a HandlerRunner built on a Handler bound to that controller's
 * player looper.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.branovex.utils.HandlerRunner;

public final class PlayerControllerContext {

    @NonNull
    public final PlayerController player;

    @NonNull
    public final HandlerRunner handler;

    public PlayerControllerContext(@NonNull PlayerController controller) {
        this.player = controller;
        this.handler = new HandlerRunner(new Handler(controller.getPlayerLooper()));
    }
}
