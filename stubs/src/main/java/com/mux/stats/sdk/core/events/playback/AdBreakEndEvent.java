/* Stand-in for Mux's AdBreakEndEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdBreakEndEvent extends PlaybackEvent {
    public AdBreakEndEvent(PlayerData playerData) {
        super(playerData);
    }
}
