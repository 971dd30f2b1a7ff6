/* Stand-in for Mux's AdBreakStartEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdBreakStartEvent extends PlaybackEvent {
    public AdBreakStartEvent(PlayerData playerData) {
        super(playerData);
    }
}
