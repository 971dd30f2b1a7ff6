/* Stand-in for Yospace's Advert (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

import java.util.HashMap;
import java.util.Map;

/**
 * One advert of an ad break, with times in milliseconds of the playback timeline. A test builds
 * it; the optional parts are public fields. It stays active until the session has played it out.
 */
public class Advert {
    private final String identifier;
    private final int sequence;
    private final long start;
    private final long duration;
    /** Negative: not skippable. */
    public long skipOffset = -1;
    public String assetUrl;
    public LinearCreative linearCreative;
    /** VAST property values by name, e.g. "AdTitle". */
    public final Map<String, String> properties = new HashMap<>();
    volatile boolean active = true;

    public Advert(String identifier, int sequence, long start, long duration) {
        this.identifier = identifier;
        this.sequence = sequence;
        this.start = start;
        this.duration = duration;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSequence() {
        return sequence;
    }

    public long getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public long getSkipOffset() {
        return skipOffset;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public LinearCreative getLinearCreative() {
        return linearCreative;
    }

    public VASTProperty getProperty(String name) {
        String value = properties.get(name);
        return value == null ? null : new VASTProperty(value);
    }

    public boolean isActive() {
        return active;
    }

    boolean contains(long playhead) {
        return start <= playhead && playhead < start + duration;
    }
}
