/*
 * Adapts a Broadpeak controller extension to the player controller's plugin component interface.
 * It forwards the destroy, bundle-open and state-open lifecycle calls, and the ad queries, to a
 * single extension built from the controller given at construction.
 */
package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

public final class BroadpeakComponent implements PlayerControllerPlugin.Component {

    @NonNull
    private final BroadpeakControllerExtension broadpeakControllerExtension;

    BroadpeakComponent(PlayerController playerController) {
        // The extension is created once per component and holds all the state. Every method below
        // only delegates to it.
        this.broadpeakControllerExtension = new BroadpeakControllerExtension(playerController);
    }

    /**
     * The ad API of the session's ad tracking, or null when ad tracking is off.
     */
    @Nullable
    AdApi getAdApi() {
        return broadpeakControllerExtension.getAdApi();
    }

    /**
     * The ad playing now, or null.
     */
    @Nullable
    Ad getCurrentAd() {
        return broadpeakControllerExtension.getCurrentAd();
    }

    @NonNull
    @Override
    public Class id() {
        // The class literal serves as the id, so every instance of this component reports the same
        // id.
        return BroadpeakComponent.class;
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        // Passes on the controller given to this call, not the one from construction.
        broadpeakControllerExtension.onDestroy(playerController);
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
        broadpeakControllerExtension.onOpenBundle(playerController, bundle);
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
        broadpeakControllerExtension.onOpenState(playerController, playerConfig);
    };
}
