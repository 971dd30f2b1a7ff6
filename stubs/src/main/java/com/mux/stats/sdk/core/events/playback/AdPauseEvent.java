/* Stand-in for Mux's AdPauseEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdPauseEvent extends PlaybackEvent {
    public AdPauseEvent(PlayerData playerData) {
        super(playerData);
    }
}
