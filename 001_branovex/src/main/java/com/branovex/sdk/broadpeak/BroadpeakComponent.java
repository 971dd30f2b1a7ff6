package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

public final class BroadpeakComponent implements PlayerControllerPlugin.Component {

    @NonNull
    private final BroadpeakControllerExtension broadpeakControllerExtension;

    BroadpeakComponent(PlayerController playerController) {
        this.broadpeakControllerExtension = new BroadpeakControllerExtension(playerController);
    }

    @NonNull
    @Override
    public Class id() {
        return BroadpeakComponent.class;
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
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
