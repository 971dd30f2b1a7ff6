/* Stand-in for NPAW Youbora's Plugin (com.npaw.youbora.lib6): only the members this project uses. */
package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.analytics.video.VideoAdapter;
import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Youbora plugin: the video view that holds the options and the player and ad adapters. Its own
 * events (init, errors, offline flush, adapter removal) are kept in {@link #events}; the adapters
 * keep theirs. Sends nothing anywhere.
 */
public class Plugin extends VideoAdapter {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private Context applicationContext;

    public Plugin(Options options, Context context) {
        super(options);
        this.applicationContext = context;
    }

    @Override
    public Options getOptions() {
        return (Options) options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    @SuppressWarnings("rawtypes")
    public PlayerAdapter getAdapter() {
        return getPlayerAdapter();
    }

    public void setAdapter(PlayerAdapter<?> adapter) {
        setPlayerAdapter(adapter);
    }

    public void removeAdapter() {
        events.add("removeAdapter");
        setPlayerAdapter(null);
    }

    @SuppressWarnings("rawtypes")
    public AdAdapter getAdsAdapter() {
        return getAdAdapter();
    }

    public void setAdsAdapter(AdAdapter<?> adapter) {
        setAdAdapter(adapter);
    }

    public void removeAdsAdapter() {
        events.add("removeAdsAdapter");
        setAdAdapter(null);
    }

    public void fireInit() {
        events.add("init");
    }

    public void fireError(String code, String message, String metadata) {
        events.add("error " + code + " " + message + " " + metadata);
    }

    public void fireOfflineEvents() {
        events.add("offlineEvents");
    }
}
