/* Stand-in for the media3 fork's PlayerId (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.analytics;

/** Identifies the player a component (source, DRM session manager) works for. */
public final class PlayerId {

    public static final PlayerId UNSET = new PlayerId("");

    public final String name;

    public PlayerId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "PlayerId(" + name + ")";
    }
}
