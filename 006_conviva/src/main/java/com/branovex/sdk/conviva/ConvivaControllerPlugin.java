package com.branovex.sdk.conviva;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.conviva.api.ClientSettings;
import com.conviva.api.SystemSettings;

class ConvivaControllerPlugin implements PlayerControllerPlugin {
    private @NonNull
    ClientSettings clientSettings;
    private @NonNull
    SystemSettings systemSettings;

    ConvivaControllerPlugin(@NonNull ClientSettings clientSettings, @NonNull SystemSettings systemSettings) {
        this.clientSettings = clientSettings;
        this.systemSettings = systemSettings;
    }

    @Nullable
    @Override
    public Component create(PlayerController controller) {
        return new ConvivaAnalyticsSession(systemSettings, clientSettings);
    }
}
