/*
 * Registered by MuxPlugin: gives every PlayerController a MuxAnalyticsSession with the plugin's
 * environment key and background default.
 */
package com.branovex.sdk.mux;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class MuxControllerPlugin implements PlayerControllerPlugin {

    @Nullable
    private final String environmentKey;
    /**
     * Stored only to be passed on unchanged to each session that create builds.
     */
    private final boolean keepSessionInBackground;

    MuxControllerPlugin(@Nullable String environmentKey, boolean keepSessionInBackground) {
        this.environmentKey = environmentKey;
        this.keepSessionInBackground = keepSessionInBackground;
    }

    @NonNull
    @Override
    public Component create(@NonNull PlayerController playerController) {
        // The controller argument is ignored; every call builds a fresh session, so controllers
        // never share one, and a null environment key is passed through as it is.
        return new MuxAnalyticsSession(environmentKey, keepSessionInBackground);
    }
}
