/* Stand-in for the media3 fork's Player (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import android.util.SparseBooleanArray;

import androidx.annotation.IntDef;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A media player as seen by listeners and ad loaders: its state, position and timeline. The
 * engine's ExoPlayer extends it.
 */
public interface Player {

    // Playback states.
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    // Why playWhenReady changed.
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2;
    int PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3;
    int PLAY_WHEN_READY_CHANGE_REASON_REMOTE = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

    // Why playback is suppressed although playWhenReady is set.
    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
    int PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1;

    // Repeat modes.
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    // Why the position jumped.
    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2;
    int DISCONTINUITY_REASON_SKIP = 3;
    int DISCONTINUITY_REASON_REMOVE = 4;
    int DISCONTINUITY_REASON_INTERNAL = 5;

    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISCONTINUITY_REASON_AUTO_TRANSITION, DISCONTINUITY_REASON_SEEK,
            DISCONTINUITY_REASON_SEEK_ADJUSTMENT, DISCONTINUITY_REASON_SKIP,
            DISCONTINUITY_REASON_REMOVE, DISCONTINUITY_REASON_INTERNAL})
    @interface DiscontinuityReason {
    }

    // Why the timeline changed.
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED, TIMELINE_CHANGE_REASON_SOURCE_UPDATE})
    @interface TimelineChangeReason {
    }

    // Events reported together through Listener.onEvents.
    int EVENT_TIMELINE_CHANGED = 0;
    int EVENT_IS_LOADING_CHANGED = 3;
    int EVENT_PLAYBACK_STATE_CHANGED = 4;
    int EVENT_PLAY_WHEN_READY_CHANGED = 5;
    int EVENT_PLAYBACK_SUPPRESSION_REASON_CHANGED = 6;
    int EVENT_IS_PLAYING_CHANGED = 7;
    int EVENT_REPEAT_MODE_CHANGED = 8;
    int EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9;
    int EVENT_PLAYER_ERROR = 10;
    int EVENT_POSITION_DISCONTINUITY = 11;
    int EVENT_PLAYBACK_PARAMETERS_CHANGED = 12;

    /** The set of EVENT_* values that happened in one round of state changes. */
    final class Events {
        private final SparseBooleanArray events;
        private final int[] order;

        public Events(int... events) {
            this.order = events.clone();
            this.events = new SparseBooleanArray();
            for (int event : events) {
                this.events.put(event, true);
            }
        }

        public boolean contains(int event) {
            return events.get(event);
        }

        public boolean containsAny(int... events) {
            for (int event : events) {
                if (contains(event)) {
                    return true;
                }
            }
            return false;
        }

        public int size() {
            return order.length;
        }

        public int get(int index) {
            return order[index];
        }
    }

    /** Receives player events; every method does nothing unless overridden. */
    interface Listener {

        default void onEvents(Player player, Events events) {
        }

        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onIsLoadingChanged(boolean isLoading) {
            onLoadingChanged(isLoading);
        }

        /** Older name of onIsLoadingChanged; still called. */
        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        /** Older combined callback; still called on playWhenReady or state changes. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        /** Fork addition: the whole media has been loaded into the buffer. */
        default void onFullyBuffered() {
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    int getPlaybackSuppressionReason();

    boolean getPlayWhenReady();

    boolean isPlaying();

    boolean isLoading();

    boolean isPlayingAd();

    Timeline getCurrentTimeline();

    int getCurrentPeriodIndex();

    int getCurrentAdGroupIndex();

    int getCurrentAdIndexInAdGroup();

    long getCurrentPosition();

    long getContentPosition();

    long getContentDuration();

    long getContentBufferedPosition();
}
