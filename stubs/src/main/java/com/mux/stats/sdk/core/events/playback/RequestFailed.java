/* Stand-in for Mux's RequestFailed (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RequestFailed extends PlaybackEvent {
    public RequestFailed(PlayerData playerData) {
        super(playerData);
    }
}
