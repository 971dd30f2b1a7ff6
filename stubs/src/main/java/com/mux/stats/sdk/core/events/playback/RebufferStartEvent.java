/* Stand-in for Mux's RebufferStartEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RebufferStartEvent extends PlaybackEvent {
    public RebufferStartEvent(PlayerData playerData) {
        super(playerData);
    }
}
