/* Stand-in for Mux's PlayEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class PlayEvent extends PlaybackEvent {
    public PlayEvent(PlayerData playerData) {
        super(playerData);
    }
}
