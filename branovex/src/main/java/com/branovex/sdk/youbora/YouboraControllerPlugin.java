/*
 * Acts as a player-controller plugin factory: each `create` call returns a new
 * `YouboraAnalyticsSession` built from the account id, optional Youbora plugin and warning flag
 * held here.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.logutils.Log;
import com.npaw.youbora.lib6.plugin.Plugin;

class YouboraControllerPlugin implements PlayerControllerPlugin {

    public static final String TAG = "YouboraControllerPlugin";

    @NonNull
    private final String systemId;

    @Nullable
    private final Plugin youboraPlugin;

    private final boolean reportWarnings;

    YouboraControllerPlugin(@NonNull String systemId,
                            @Nullable Plugin youboraPlugin, boolean reportWarnings) {
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
        this.reportWarnings = reportWarnings;
    }

    @Nullable
    @Override
    public Component create(PlayerController playerController) {
        Log.d(TAG, "Creating YouboraAnalyticsSession");
        return new YouboraAnalyticsSession(systemId, youboraPlugin, reportWarnings);
    }
}
