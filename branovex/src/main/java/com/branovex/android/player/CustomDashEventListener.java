/*
 * Callback contract for the DASH callback events a stream announces in-band
 * (urn:mpeg:dash:event:callback messages whose payload is "resume:", "pause:", "rewind:" or
 * "close:" followed by a URL). The player keeps such events and, when the matching player event
 * happens, calls the URL and reports the event here.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

/**
 * Receives custom DASH callback events.
 */
public interface CustomDashEventListener {

    /**
     * The player event an announced callback is tied to.
     */
    enum EventType {
        /** Playback resumed from pause. */
        Resume,
        /** Playback paused. */
        Pause,
        /** The user seeked backwards. */
        Rewind,
        /** Playback finished. */
        Close
    }

    /**
     * One announced callback: the id of the event message, the player event it waits for and the
     * URL to call.
     */
    final class CustomEvent {
        private final long id;
        @NonNull
        private final EventType event;
        @NonNull
        private final String url;

        public CustomEvent(long id, @NonNull EventType event, @NonNull String url) {
            this.id = id;
            this.event = event;
            this.url = url;
        }

        public long getId() {
            return id;
        }

        @NonNull
        public EventType getEvent() {
            return event;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }

    /**
     * Called after the callback URL of the event was requested.
     */
    void onCustomDashEvent(@NonNull CustomEvent customEvent);
}
