/*
 * Feeds the EventStreamListListeners of a PlayerController. While enabled (as long as at least one
 * such listener is registered) it follows the controller's current period and its timeline: when
 * the player moves to another period, or a timeline update changes the event streams of the
 * current period (as a live manifest refresh does), the listeners receive the current period's
 * complete list of DASH event streams together with the period that was current before.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.media3.exoplayer.ExoPlayer;

import java.util.Collections;
import java.util.List;

/**
 * Reports the event streams of the current period.
 */
class EventStreamListProvider {

    @NonNull
    private final PlayerController playerController;
    @Nullable
    private Timeline.Period currentPeriod;
    private boolean enabled;

    private final PeriodChangedListener periodChangedListener = new PeriodChangedListener() {
        @Override
        public void onPeriodChanged(@Nullable Timeline.Period period) {
            if (period != currentPeriod) {
                report(period);
            }
        }
    };

    private final TimelineChangedListener timelineChangedListener = new TimelineChangedListener() {
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline) {
            final Timeline.Period period = findCurrentPeriod(timeline);
            if (period == null) {
                return;
            }
            final List<EventStream> before = currentPeriod != null ? currentPeriod.getEventStreams() : Collections.<EventStream>emptyList();
            if (period != currentPeriod && !sameStreams(before, period.getEventStreams())) {
                report(period);
            } else {
                currentPeriod = period;
            }
        }
    };

    EventStreamListProvider(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    /**
     * Starts following the current period; the period current now is the baseline.
     */
    synchronized void enable() {
        if (enabled) {
            return;
        }
        enabled = true;
        currentPeriod = findCurrentPeriod(playerController.getTimeline());
        playerController.addPeriodChangedListener(periodChangedListener);
        playerController.addTimelineChangedListener(timelineChangedListener);
    }

    synchronized void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        playerController.removePeriodChangedListener(periodChangedListener);
        playerController.removeTimelineChangedListener(timelineChangedListener);
        currentPeriod = null;
    }

    private void report(@Nullable Timeline.Period period) {
        final Timeline.Period oldPeriod = currentPeriod;
        currentPeriod = period;
        final List<EventStream> streams = period != null ? period.getEventStreams() : Collections.<EventStream>emptyList();
        playerController.playerListeners.fireEventsUpdatedEvent(streams, oldPeriod);
    }

    @Nullable
    private Timeline.Period findCurrentPeriod(@NonNull Timeline timeline) {
        final ExoPlayer player = playerController.getPlayer();
        if (player == null || timeline.isEmpty()) {
            return null;
        }
        return timeline.getPeriod(player.getCurrentPeriodIndex());
    }

    /**
     * Event streams compare by their id and their messages.
     */
    private static boolean sameStreams(@NonNull List<EventStream> a, @NonNull List<EventStream> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            final EventStream x = a.get(i);
            final EventStream y = b.get(i);
            if (!x.id().equals(y.id()) || !x.getEvents().equals(y.getEvents())) {
                return false;
            }
        }
        return true;
    }
}
