/*
 * A plugin that hands back a new ConvivaAnalyticsSession each time create is called, without using
 * the controller argument.
 */
package com.branovex.sdk.conviva;

import android.support.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class ConvivaControllerPlugin implements PlayerControllerPlugin {

    @Nullable
    @Override
    public Component create(PlayerController controller) {
        return new ConvivaAnalyticsSession();
    }
}
