/* Stand-in for Mux's RequestCanceled (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events.playback;

import com.mux.stats.sdk.core.model.PlayerData;

public class RequestCanceled extends PlaybackEvent {
    public RequestCanceled(PlayerData playerData) {
        super(playerData);
    }
}
