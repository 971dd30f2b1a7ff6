/* Stand-in for Mux's EndedEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class EndedEvent extends PlaybackEvent {
    public EndedEvent(PlayerData playerData) {
        super(playerData);
    }
}
