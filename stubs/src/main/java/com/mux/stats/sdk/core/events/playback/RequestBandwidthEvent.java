/* Stand-in for Mux's RequestBandwidthEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RequestBandwidthEvent extends PlaybackEvent {
    public RequestBandwidthEvent(PlayerData playerData) {
        super(playerData);
    }
}
