/*
 * Receives, per PlayerConfig, the DASH event messages of the timeline that were added, removed or
 * changed since the previous timeline update.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.android.player.models.mpd.EventMessage;

import java.util.Collection;

/**
 * Listener for changes of the event messages in the timeline.
 */
public interface EventMessagesListener {

    /**
     * @param config  the config whose window holds the messages.
     * @param added   messages new in this update.
     * @param removed messages no longer in the timeline.
     * @param updated messages whose content changed.
     */
    void onEventsChanged(@NonNull PlayerConfig config, @NonNull Collection<EventMessage> added,
                         @NonNull Collection<EventMessage> removed, @NonNull Collection<EventMessage> updated);
}
