/* Stand-in for Mux's SeekedEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class SeekedEvent extends PlaybackEvent {
    public SeekedEvent(PlayerData playerData) {
        super(playerData);
    }
}
