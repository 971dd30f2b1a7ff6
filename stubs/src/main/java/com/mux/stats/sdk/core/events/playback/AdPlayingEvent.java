/* Stand-in for Mux's AdPlayingEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdPlayingEvent extends PlaybackEvent {
    public AdPlayingEvent(PlayerData playerData) {
        super(playerData);
    }
}
