/* Stand-in for NPAW's AdAdapter (com.npaw.analytics): only the members this project uses. */
package com.npaw.analytics.video.ads;

import com.npaw.analytics.video.BaseAdapter;

import java.util.Map;

/** Watches a player for ads; the getters give null (unknown) unless overridden. */
public abstract class AdAdapter<T> extends BaseAdapter<T> {
    public enum AdPosition { PRE, MID, POST, UNKNOWN }

    protected AdAdapter(T player) {
        super(player);
    }

    public void fireAdBreakStart() {
        fireAdBreakStart(null);
    }

    public void fireAdBreakStart(Map<String, String> params) {
        fire("adBreakStart", params);
    }

    public void fireAdBreakStop() {
        fireAdBreakStop(null);
    }

    public void fireAdBreakStop(Map<String, String> params) {
        fire("adBreakStop", params);
    }

    public void fireClick(String url) {
        fire("click " + url, null);
    }

    public void fireQuartile(int quartile) {
        fire("quartile " + quartile, null);
    }

    public void fireSkip() {
        fire("skip", null);
    }

    public void fireError() {
        fire("error", null);
    }

    public String getTitle() {
        return null;
    }

    public String getAdCreativeId() {
        return null;
    }

    public Integer getGivenAds() {
        return null;
    }

    public Boolean getIsAdSkippable() {
        return null;
    }
}
