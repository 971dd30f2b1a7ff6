/* Stand-in for NPAW's PlayerAdapter (com.npaw.analytics): only the members this project uses. */
package com.npaw.analytics.video.player;

import com.npaw.analytics.video.BaseAdapter;

/** Watches a player for the content view; the getters give null (unknown) unless overridden. */
public abstract class PlayerAdapter<T> extends BaseAdapter<T> {
    protected PlayerAdapter(T player) {
        super(player);
    }

    public void fireSeekBegin() {
        fire("seekBegin", null);
    }

    public void fireSeekEnd() {
        fire("seekEnd", null);
    }

    /**
     * This stub keeps only the code and message and ignores the metadata and exception, whereas
     * NPAW's adapter sends the metadata with the error; fireFatalError below drops them likewise.
     */
    public void fireError(String code, String message, String metadata, Throwable exception) {
        fire("error " + code + " " + message, null);
    }

    public void fireFatalError(String code, String message, String metadata, Throwable exception) {
        fire("fatalError " + code + " " + message, null);
    }

    public Long getBitrate() {
        return null;
    }

    public Long getThroughput() {
        return null;
    }

    public Integer getDroppedFrames() {
        return null;
    }

    public Double getFramesPerSecond() {
        return null;
    }

    public Double getLatency() {
        return null;
    }

    public Double getPlayRate() {
        return null;
    }

    public Double getPlayhead() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public String getUrlToParse() {
        return null;
    }

    public Boolean isLive() {
        return null;
    }
}
