/* Stand-in for Mux's RebufferEndEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RebufferEndEvent extends PlaybackEvent {
    public RebufferEndEvent(PlayerData playerData) {
        super(playerData);
    }
}
