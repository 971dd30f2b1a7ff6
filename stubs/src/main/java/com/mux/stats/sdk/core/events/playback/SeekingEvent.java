/* Stand-in for Mux's SeekingEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class SeekingEvent extends PlaybackEvent {
    public SeekingEvent(PlayerData playerData) {
        super(playerData);
    }
}
