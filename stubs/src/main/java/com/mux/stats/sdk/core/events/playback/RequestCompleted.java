/* Stand-in for Mux's RequestCompleted (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RequestCompleted extends PlaybackEvent {
    public RequestCompleted(PlayerData playerData) {
        super(playerData);
    }
}
