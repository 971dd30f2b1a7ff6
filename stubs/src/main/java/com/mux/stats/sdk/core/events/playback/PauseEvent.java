/* Stand-in for Mux's PauseEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class PauseEvent extends PlaybackEvent {
    public PauseEvent(PlayerData playerData) {
        super(playerData);
    }
}
