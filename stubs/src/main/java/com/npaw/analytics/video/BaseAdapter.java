/* Stand-in for NPAW's adapter base (com.npaw.analytics): only the members this project uses. */
package com.npaw.analytics.video;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the player and ad adapters share: the player they watch, the video adapter (plugin) they
 * are set on, and the events fired, kept in order in {@link #events} as text, e.g. "start",
 * "join", "error 3001 msg". Sends nothing anywhere.
 */
public abstract class BaseAdapter<T> {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private T player;
    VideoAdapter videoAdapter;

    protected BaseAdapter(T player) {
        this.player = player;
    }

    public T getPlayer() {
        return player;
    }

    /** Unregisters from the old player, then registers with the new one if there is one. */
    public void setPlayer(T player) {
        if (this.player != null) {
            unregisterListeners();
        }
        this.player = player;
        if (player != null) {
            registerListeners();
        }
    }

    public VideoAdapter getVideoAdapter() {
        return videoAdapter;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    protected void fire(String event, Map<String, String> params) {
        events.add(params == null || params.isEmpty() ? event : event + " " + params);
    }

    public void fireStart() {
        fireStart(null);
    }

    public void fireStart(Map<String, String> params) {
        fire("start", params);
    }

    public void fireJoin() {
        fireJoin(null);
    }

    public void fireJoin(Map<String, String> params) {
        fire("join", params);
    }

    public void firePause() {
        fire("pause", null);
    }

    public void fireResume() {
        fire("resume", null);
    }

    public void fireBufferBegin() {
        fire("bufferBegin", null);
    }

    public void fireBufferEnd() {
        fire("bufferEnd", null);
    }

    public void fireStop() {
        fire("stop", null);
    }

    public Double getDuration() {
        return null;
    }

    public String getResource() {
        return null;
    }
}
