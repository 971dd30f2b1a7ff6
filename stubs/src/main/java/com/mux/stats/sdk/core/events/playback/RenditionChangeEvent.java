/* Stand-in for Mux's RenditionChangeEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RenditionChangeEvent extends PlaybackEvent {
    public RenditionChangeEvent(PlayerData playerData) {
        super(playerData);
    }
}
