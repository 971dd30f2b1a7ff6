/* Stand-in for the media3 fork's DrmSessionEventListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

/**
 * Listener for DRM session events. The project only passes the dispatcher type through (or null)
 * when it acquires and releases sessions.
 */
public interface DrmSessionEventListener {

    /** Carries the listeners a session acquire or release is reported to. */
    final class EventDispatcher {
        public EventDispatcher() {
        }
    }
}
