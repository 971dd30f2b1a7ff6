/* Stand-in for Mux's PlayerReadyEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class PlayerReadyEvent extends PlaybackEvent {
    public PlayerReadyEvent(PlayerData playerData) {
        super(playerData);
    }
}
