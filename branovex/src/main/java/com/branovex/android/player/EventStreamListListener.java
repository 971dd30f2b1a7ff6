/*
 * Receives the complete list of DASH event streams of the current period whenever it changes,
 * together with the period that was current before.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.mpd.EventStream;

import java.util.List;

/**
 * Listener for updates of all event streams.
 */
public interface EventStreamListListener {

    /**
     * @param eventStreams the event streams of the current period.
     * @param oldPeriod    the period that was current before, or null.
     */
    void onEventsUpdated(@NonNull List<EventStream> eventStreams, @Nullable Timeline.Period oldPeriod);
}
