/* Stand-in for Mux's AdPlayEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class AdPlayEvent extends PlaybackEvent {
    public AdPlayEvent(PlayerData playerData) {
        super(playerData);
    }
}
