/* Stand-in for Mux's PlayingEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class PlayingEvent extends PlaybackEvent {
    public PlayingEvent(PlayerData playerData) {
        super(playerData);
    }
}
