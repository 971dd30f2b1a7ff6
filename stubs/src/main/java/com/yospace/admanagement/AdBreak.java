/* Stand-in for Yospace's AdBreak (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear ad break in the playback timeline (milliseconds), holding the adverts it is given. It
 * is active until it has been played out or setInactive is called.
 */
public class AdBreak {
    public enum BreakType { LINEAR }

    private final long start;
    private final long duration;
    private final List<Advert> adverts;
    private volatile boolean active = true;

    public AdBreak(long start, long duration, List<Advert> adverts) {
        this.start = start;
        this.duration = duration;
        this.adverts = new ArrayList<>(adverts);
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public List<Advert> getAdverts() {
        return adverts;
    }

    public boolean isActive() {
        return active;
    }

    public void setInactive() {
        active = false;
    }

    boolean contains(long playhead) {
        return start <= playhead && playhead < start + duration;
    }
}
