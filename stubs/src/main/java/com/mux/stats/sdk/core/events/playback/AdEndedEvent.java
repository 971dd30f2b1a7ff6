/* Stand-in for Mux's AdEndedEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdEndedEvent extends PlaybackEvent {
    public AdEndedEvent(PlayerData playerData) {
        super(playerData);
    }
}
