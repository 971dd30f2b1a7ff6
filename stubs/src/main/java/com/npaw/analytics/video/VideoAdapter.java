/* Stand-in for NPAW's VideoAdapter (com.npaw.analytics): only the members this project uses. */
package com.npaw.analytics.video;

import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

/** A video view: its options and the player and ad adapters set on it. */
public class VideoAdapter {
    protected VideoOptions options;
    private PlayerAdapter<?> playerAdapter;
    private AdAdapter<?> adAdapter;

    protected VideoAdapter(VideoOptions options) {
        this.options = options;
    }

    public VideoOptions getOptions() {
        return options;
    }

    public AdAdapter<?> getAdAdapter() {
        return adAdapter;
    }

    protected PlayerAdapter<?> getPlayerAdapter() {
        return playerAdapter;
    }

    /** Sets (or with null removes) the player adapter; a removed adapter is unregistered. */
    protected void setPlayerAdapter(PlayerAdapter<?> adapter) {
        playerAdapter = link(playerAdapter, adapter);
    }

    /** Sets (or with null removes) the ad adapter; a removed adapter is unregistered. */
    protected void setAdAdapter(AdAdapter<?> adapter) {
        adAdapter = link(adAdapter, adapter);
    }

    private <A extends BaseAdapter<?>> A link(A old, A adapter) {
        if (old != null && old != adapter) {
            old.unregisterListeners();
            old.videoAdapter = null;
        }
        if (adapter != null) {
            adapter.videoAdapter = this;
        }
        return adapter;
    }
}
