/* Stand-in for the media3 fork's ExoPlayer implementation (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AdPlaybackState;
import com.branovex.media3.common.AudioAttributes;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.IllegalSeekPositionException;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.analytics.PlayerId;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.metadata.MetadataOutput;
import com.branovex.media3.exoplayer.source.BehindLiveWindowException;
import com.branovex.media3.exoplayer.source.ConcatenatingMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SampleStream;
import com.branovex.media3.exoplayer.source.ShuffleOrder;
import com.branovex.media3.exoplayer.source.TrackGroupArray;
import com.branovex.media3.exoplayer.text.TextOutput;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.trackselection.TrackSelector;
import com.branovex.media3.exoplayer.trackselection.TrackSelectorResult;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.media3.exoplayer.upstream.DefaultBandwidthMeter;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The plain engine behind {@link ExoPlayer}. Everything runs on the application looper: the
 * source is prepared there (so its timelines arrive there), a tick on a Handler of that looper
 * polls for source and period errors, lets the period load, leaves BUFFERING once the period is
 * prepared, and ends or moves to the next period when the position (elapsedRealtime times the
 * speed while playing) reaches the end of the period. Renderers are enabled, started, stopped and
 * disabled with the selections; only metadata renderers are asked to render (each tick, so that
 * they output the metadata due by the position). The ad groups of a period are timed (no ad media
 * is played), and the audio focus is held while playing when the player is asked to handle it.
 */
final class ExoPlayerImpl implements ExoPlayer, ExoPlayer.AudioComponent, MediaSource.MediaSourceCaller,
        MediaPeriod.Callback, TrackSelector.InvalidationListener, PlayerMessage.Sender {

    private static final String TAG = "ExoPlayerImpl";
    /** Tick interval while buffering or playing. */
    private static final long ACTIVE_TICK_MS = 10;
    /** Tick interval while ready and paused. */
    private static final long IDLE_TICK_MS = 1000;

    private final Looper looper;
    private final Handler handler;
    private final Renderer[] renderers;
    private final RendererCapabilities[] rendererCapabilities;
    @Nullable private final TrackSelector trackSelector;
    private final LoadControl loadControl;
    private final BandwidthMeter bandwidthMeter;
    private final boolean throwsWhenUsingWrongThread;
    private final PlayerId playerId;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<MediaPeriodListener> periodListeners = new CopyOnWriteArraySet<>();
    private final LinkedHashSet<Integer> pendingEvents = new LinkedHashSet<>();
    private final Timeline.Window window = new Timeline.Window();
    private final Timeline.Period timelinePeriod = new Timeline.Period();
    private final Runnable tick = this::doSomeWork;
    private final List<PlayerMessage> pendingMessages = new ArrayList<>();

    private List<MediaSource> mediaSources = Collections.emptyList();
    @Nullable private MediaSource source;
    private boolean sourcePrepared;
    private Timeline timeline = Timeline.EMPTY;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean isLoading;
    @Nullable private ExoPlaybackException playerError;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private float volume = 1f;
    private AudioAttributes audioAttributes = AudioAttributes.DEFAULT;
    @Nullable private AudioFocusCallback audioFocusCallback;
    private final StandInAudioFocus audioFocus;
    private float volumeFactor = 1f;
    private boolean released;
    private boolean wrongThreadWarned;

    /** Window played (or to be played); the requested window position while no period exists. */
    private int windowIndex;
    private long pendingWindowPositionUs = C.TIME_UNSET;
    @Nullable private Object periodUid;
    @Nullable private MediaPeriod period;
    @Nullable private MediaSource.MediaPeriodId periodId;
    private boolean periodPrepared;
    private boolean fullyBufferedReported;
    @Nullable private TrackSelectorResult selectorResult;
    private long windowSequenceNumber;
    /** Position in the period at positionBaseRealtimeMs; the clock runs from there while playing. */
    private long periodPositionUs;
    private long positionBaseRealtimeMs;
    /**
     * The ad of the period's ad playback state being played (group and index, C.INDEX_UNSET in
     * the content): no ad media is played, the ad's time passes on its own clock while the
     * content position stands still.
     */
    private int adGroupIndex = C.INDEX_UNSET;
    private int adIndexInGroup = C.INDEX_UNSET;
    private long adPositionUs;
    private long adBaseRealtimeMs;
    /** Times of the ad groups played or left by a seek, so they do not start again. */
    private final java.util.Set<Long> playedAdGroupTimesUs = new java.util.HashSet<>();

    ExoPlayerImpl(Builder builder) {
        this.looper = builder.looper;
        this.handler = new Handler(looper);
        this.trackSelector = builder.trackSelector;
        this.loadControl = builder.loadControl;
        this.bandwidthMeter = builder.bandwidthMeter != null ? builder.bandwidthMeter
                : new DefaultBandwidthMeter.Builder(builder.context).build();
        this.throwsWhenUsingWrongThread = builder.throwsWhenUsingWrongThread;
        this.playerId = new PlayerId("ExoPlayerImpl@" + Integer.toHexString(System.identityHashCode(this)));
        // Every renderer output handed over here drops what it gets, so video and audio events,
        // cue groups and metadata from renderers reach no player listener; media3 forwards cues
        // and metadata to its listeners.
        Renderer[] created = builder.renderersFactory == null ? new Renderer[0]
                : builder.renderersFactory.createRenderers(handler, new VideoRendererEventListener() {
                }, new AudioRendererEventListener() {
                }, cueGroup -> {
                }, metadata -> {
                });
        this.renderers = created != null ? created : new Renderer[0];
        this.rendererCapabilities = new RendererCapabilities[renderers.length];
        RendererCapabilities.Listener capabilitiesListener = trackSelector != null
                ? trackSelector.getRendererCapabilitiesListener() : null;
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] instanceof BaseRenderer) {
                ((BaseRenderer) renderers[i]).init(i, playerId);
            }
            rendererCapabilities[i] = renderers[i].getCapabilities();
            if (capabilitiesListener != null) {
                rendererCapabilities[i].setListener(capabilitiesListener);
            }
        }
        if (trackSelector != null) {
            trackSelector.init(this, bandwidthMeter);
        }
        this.audioFocus = new StandInAudioFocus(builder.context, handler, new StandInAudioFocus.Player() {
            @Override
            public void setPlayWhenReadyForFocus(boolean play) {
                setPlayWhenReady(play, PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS);
            }

            @Override
            public void setVolumeFactor(float factor) {
                if (volumeFactor != factor) {
                    volumeFactor = factor;
                    sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_VOLUME, volume * factor);
                }
            }

            @Override
            public void onFocusLost() {
                if (audioFocusCallback != null) {
                    audioFocusCallback.onAudioFocusLost();
                }
            }
        });
    }

    // Threading and events.

    private void verifyApplicationThread() {
        if (Looper.myLooper() != looper) {
            String message = "Player is accessed on the wrong thread. Current thread: '"
                    + Thread.currentThread().getName() + "', expected: '" + looper.getThread().getName() + "'";
            if (throwsWhenUsingWrongThread) {
                throw new IllegalStateException(message);
            }
            if (!wrongThreadWarned) {
                wrongThreadWarned = true;
                Log.w(TAG, message);
            }
        }
    }

    private void runOnLooper(Runnable task) {
        if (Looper.myLooper() == looper) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private void flushEvents() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        int[] events = new int[pendingEvents.size()];
        int i = 0;
        for (Integer event : pendingEvents) {
            events[i++] = event;
        }
        pendingEvents.clear();
        Events batch = new Events(events);
        for (Listener listener : listeners) {
            listener.onEvents(this, batch);
        }
    }

    // Clock.

    private boolean isClockRunning() {
        return playbackState == STATE_READY && playWhenReady && period != null;
    }

    private long currentPeriodPositionUs() {
        if (!isClockRunning() || adGroupIndex != C.INDEX_UNSET) {
            return periodPositionUs;
        }
        long elapsedMs = SystemClock.elapsedRealtime() - positionBaseRealtimeMs;
        long positionUs = periodPositionUs + (long) (elapsedMs * 1000L * playbackParameters.speed);
        long durationUs = currentPeriodDurationUs();
        return durationUs != C.TIME_UNSET ? Math.min(positionUs, durationUs) : positionUs;
    }

    /** Folds the elapsed time into the stored position (call before the clock's state changes). */
    private void syncPosition() {
        periodPositionUs = currentPeriodPositionUs();
        positionBaseRealtimeMs = SystemClock.elapsedRealtime();
        adPositionUs = currentAdPositionUs();
        adBaseRealtimeMs = positionBaseRealtimeMs;
    }

    private long currentAdPositionUs() {
        if (adGroupIndex == C.INDEX_UNSET || !isClockRunning()) {
            return adPositionUs;
        }
        return adPositionUs + (long) ((SystemClock.elapsedRealtime() - adBaseRealtimeMs) * 1000L * playbackParameters.speed);
    }

    /**
     * Starts an unplayed ad group of the period once the content reaches it, moves to the group's
     * next ad when an ad's time is up and back to the content after the last one.
     *
     * @return whether an ad plays
     */
    private boolean maybeAdvanceAds() {
        AdPlaybackState ads = timeline.getPeriod(currentPeriodIndex(), timelinePeriod).adPlaybackState;
        if (adGroupIndex == C.INDEX_UNSET) {
            long positionUs = currentPeriodPositionUs();
            for (int i = 0; i < ads.adGroupCount; i++) {
                AdPlaybackState.AdGroup group = ads.getAdGroup(i);
                // Groups are tried from the first, so after a seek past several unplayed groups
                // the earliest one plays and the later ones follow in turn; media3 plays only the
                // last group at or before the position, and only if it still has unplayed ads.
                if (group.timeUs <= positionUs && group.durationsUs.length > 0 && playedAdGroupTimesUs.add(group.timeUs)) {
                    setAd(i, 0);
                    return true;
                }
            }
            return false;
        }
        long[] durationsUs = ads.getAdGroup(adGroupIndex).durationsUs;
        // An ad of unknown duration (C.TIME_UNSET, which is negative) counts as 0 µs long here and
        // ends at the next tick, where media3 plays the ad's media to its end.
        if (currentAdPositionUs() < Math.max(0, durationsUs[adIndexInGroup])) {
            return true;
        }
        boolean more = adIndexInGroup + 1 < durationsUs.length;
        setAd(more ? adGroupIndex : C.INDEX_UNSET, more ? adIndexInGroup + 1 : C.INDEX_UNSET);
        return more;
    }

    private void setAd(int groupIndex, int indexInGroup) {
        syncPosition();
        adGroupIndex = groupIndex;
        adIndexInGroup = indexInGroup;
        adPositionUs = 0;
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_AUTO_TRANSITION);
        }
        pendingEvents.add(EVENT_POSITION_DISCONTINUITY);
    }

    private int currentPeriodIndex() {
        return periodUid == null ? C.INDEX_UNSET : timeline.getIndexOfPeriod(periodUid);
    }

    private long currentPeriodDurationUs() {
        int index = currentPeriodIndex();
        return index == C.INDEX_UNSET ? C.TIME_UNSET : timeline.getPeriod(index, timelinePeriod).durationUs;
    }

    /** Window position (us) of a period position, or the pending position if there is no period. */
    private long windowPositionUs(long periodPosUs) {
        int index = currentPeriodIndex();
        if (index == C.INDEX_UNSET) {
            if (pendingWindowPositionUs != C.TIME_UNSET) {
                return pendingWindowPositionUs;
            }
            if (!timeline.isEmpty() && windowIndex < timeline.getWindowCount()) {
                long defaultUs = timeline.getWindow(windowIndex, window).defaultPositionUs;
                return defaultUs == C.TIME_UNSET ? 0 : defaultUs;
            }
            return 0;
        }
        return periodPosUs + timeline.getPeriod(index, timelinePeriod).positionInWindowUs;
    }

    // The loop.

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        if (released || source == null) {
            return;
        }
        if (playbackState == STATE_BUFFERING || isClockRunning()) {
            handler.postDelayed(tick, ACTIVE_TICK_MS);
        } else if (playbackState == STATE_READY) {
            handler.postDelayed(tick, IDLE_TICK_MS);
        }
    }

    private void doSomeWork() {
        if (released || playbackState == STATE_IDLE || source == null) {
            return;
        }
        try {
            if (period == null) {
                source.maybeThrowSourceInfoRefreshError();
                maybeCreatePeriod();
            } else if (!periodPrepared) {
                period.maybeThrowPrepareError();
                source.maybeThrowSourceInfoRefreshError();
            } else {
                source.maybeThrowSourceInfoRefreshError();
                for (Renderer renderer : renderers) {
                    if (renderer.getState() != Renderer.STATE_DISABLED) {
                        renderer.maybeThrowStreamError();
                    }
                }
                workOnPreparedPeriod();
            }
        } catch (ExoPlaybackException e) {
            handleError(e);
            return;
        } catch (IOException e) {
            handleError(ExoPlaybackException.createForSource(e, errorCodeFor(e)));
            return;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected error in playback loop", e);
            handleError(ExoPlaybackException.createForUnexpected(e));
            return;
        }
        flushEvents();
        scheduleTick();
    }

    private void workOnPreparedPeriod() throws ExoPlaybackException {
        MediaPeriod current = period;
        long discontinuityUs = current.readDiscontinuity();
        if (discontinuityUs != C.TIME_UNSET) {
            syncPosition();
            periodPositionUs = discontinuityUs;
            resetRendererPositions(discontinuityUs);
            for (Listener listener : listeners) {
                listener.onPositionDiscontinuity(DISCONTINUITY_REASON_INTERNAL);
            }
            pendingEvents.add(EVENT_POSITION_DISCONTINUITY);
        }
        long positionUs = currentPeriodPositionUs();
        long bufferedUs = current.getBufferedPositionUs();
        boolean fullyBuffered = bufferedUs == C.TIME_END_OF_SOURCE;
        long bufferedAheadUs = bufferedUs == C.TIME_UNSET ? 0 : Math.max(0, bufferedUs - positionUs);
        if (!fullyBuffered && loadControl.shouldContinueLoading(positionUs, bufferedAheadUs, playbackParameters.speed)) {
            current.continueLoading(positionUs);
        } else {
            current.reevaluateBuffer(positionUs);
        }
        if (period != current) {
            return;
        }
        setIsLoading(!fullyBuffered && current.isLoading());
        if (fullyBuffered && !fullyBufferedReported) {
            fullyBufferedReported = true;
            for (Listener listener : listeners) {
                listener.onFullyBuffered();
            }
        }
        current.discardBuffer(positionUs - loadControl.getBackBufferDurationUs(), loadControl.retainBackBufferFromKeyframe());
        if (playbackState == STATE_BUFFERING) {
            long bufferedDurationUs = fullyBuffered ? Long.MAX_VALUE
                    : bufferedUs == C.TIME_UNSET ? 0 : Math.max(0, bufferedUs - positionUs);
            // Only BUFFERING leads to READY here: once READY, playback does not fall back to
            // BUFFERING when the buffer runs dry, as media3 does when its renderers are not ready.
            // Rebuffering is always passed as false and the live target offset as unset, while
            // media3 passes true after a stall and gives the target offset for live windows.
            if (loadControl.shouldStartPlayback(timeline, periodId, bufferedDurationUs, playbackParameters.speed,
                    false, C.TIME_UNSET)) {
                setPlaybackState(STATE_READY);
            }
        }
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == C.TRACK_TYPE_METADATA && renderer.getState() != Renderer.STATE_DISABLED) {
                renderer.render(currentPeriodPositionUs(), SystemClock.elapsedRealtime() * 1000);
            }
        }
        deliverDueMessages();
        if (isClockRunning() && !maybeAdvanceAds()) {
            maybeFinishPeriod();
        }
    }

    /** Ends playback, or moves to the next period, when the position reached the period's end. */
    private void maybeFinishPeriod() {
        long durationUs = currentPeriodDurationUs();
        if (durationUs == C.TIME_UNSET || currentPeriodPositionUs() < durationUs) {
            return;
        }
        syncPosition();
        int index = currentPeriodIndex();
        int nextIndex = C.INDEX_UNSET;
        // Shuffle mode is not consulted. The next period is always the next index, or the first
        // one with REPEAT_MODE_ALL, whereas media3 follows its shuffle order when shuffle mode is
        // on.
        if (index + 1 < timeline.getPeriodCount()) {
            nextIndex = index + 1;
        } else if (repeatMode == REPEAT_MODE_ALL) {
            nextIndex = 0;
        }
        if (repeatMode == REPEAT_MODE_ONE) {
            nextIndex = timeline.getWindow(windowIndex, window).firstPeriodIndex;
        }
        if (nextIndex == C.INDEX_UNSET) {
            periodPositionUs = durationUs;
            setPlaybackState(STATE_ENDED);
            return;
        }
        releasePeriodInternal();
        int nextWindow = timeline.getPeriod(nextIndex, timelinePeriod).windowIndex;
        long startUs = nextWindow == windowIndex ? 0 : timeline.getWindow(nextWindow, window).positionInFirstPeriodUs;
        createPeriodAt(nextIndex, nextIndex == timeline.getWindow(nextWindow, window).firstPeriodIndex ? startUs : 0);
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_AUTO_TRANSITION);
        }
        pendingEvents.add(EVENT_POSITION_DISCONTINUITY);
        // Every move to another period passes through BUFFERING, and the new period is created and
        // prepared only now, since one period exists at a time; media3 loads the next period ahead
        // and can stay READY across the transition.
        setPlaybackState(STATE_BUFFERING);
    }

    private void maybeCreatePeriod() {
        if (timeline.isEmpty() || playbackState == STATE_IDLE || source == null || period != null) {
            return;
        }
        if (windowIndex >= timeline.getWindowCount()) {
            windowIndex = timeline.getWindowCount() - 1;
        }
        timeline.getWindow(windowIndex, window);
        long windowPosUs = pendingWindowPositionUs != C.TIME_UNSET ? pendingWindowPositionUs : window.defaultPositionUs;
        if (windowPosUs == C.TIME_UNSET) {
            return;
        }
        long[] resolved = resolvePeriodPosition(windowIndex, windowPosUs);
        pendingWindowPositionUs = C.TIME_UNSET;
        createPeriodAt((int) resolved[0], resolved[1]);
    }

    /** {periodIndex, positionInPeriodUs} of a window position. */
    private long[] resolvePeriodPosition(int windowIdx, long windowPosUs) {
        timeline.getWindow(windowIdx, window);
        int periodIndex = window.firstPeriodIndex;
        long periodPosUs = windowPosUs + window.positionInFirstPeriodUs;
        long durationUs = timeline.getPeriod(periodIndex, timelinePeriod).durationUs;
        while (periodIndex < window.lastPeriodIndex && durationUs != C.TIME_UNSET && periodPosUs >= durationUs) {
            periodPosUs -= durationUs;
            periodIndex++;
            durationUs = timeline.getPeriod(periodIndex, timelinePeriod).durationUs;
        }
        return new long[] {periodIndex, periodPosUs};
    }

    private void createPeriodAt(int periodIndex, long periodPosUs) {
        timeline.getPeriod(periodIndex, timelinePeriod, true);
        adGroupIndex = C.INDEX_UNSET;
        adIndexInGroup = C.INDEX_UNSET;
        periodUid = timelinePeriod.uid;
        windowIndex = timelinePeriod.windowIndex;
        periodId = new MediaSource.MediaPeriodId(periodUid, windowSequenceNumber++);
        periodPrepared = false;
        fullyBufferedReported = false;
        periodPositionUs = periodPosUs;
        positionBaseRealtimeMs = SystemClock.elapsedRealtime();
        MediaPeriod created = source.createPeriod(periodId, loadControl.getAllocator(), periodPosUs);
        period = created;
        created.prepare(this, periodPosUs);
    }

    private void releasePeriodInternal() {
        for (Renderer renderer : renderers) {
            disableRenderer(renderer);
        }
        if (selectorResult != null && selectorResult.selections != null) {
            for (ExoTrackSelection selection : selectorResult.selections) {
                if (selection != null) {
                    selection.disable();
                }
            }
        }
        selectorResult = null;
        MediaPeriod old = period;
        period = null;
        periodPrepared = false;
        if (old != null && source != null) {
            source.releasePeriod(old);
        }
    }

    /** Releases period and source, remembering the window position. */
    private void stopInternal() {
        handler.removeCallbacks(tick);
        if (period != null) {
            syncPosition();
            pendingWindowPositionUs = windowPositionUs(periodPositionUs);
        }
        releasePeriodInternal();
        periodUid = null;
        if (source != null && sourcePrepared) {
            sourcePrepared = false;
            source.releaseSource(this);
        }
        source = null;
        loadControl.onStopped();
        setIsLoading(false);
    }

    // Source and period callbacks.

    @Override
    public void onSourceInfoRefreshed(MediaSource mediaSource, Timeline newTimeline) {
        runOnLooper(() -> {
            if (released || mediaSource != source) {
                return;
            }
            timeline = newTimeline;
            if (period != null) {
                int index = newTimeline.getIndexOfPeriod(periodUid);
                // A period that left the timeline is dropped, and playback restarts at the default
                // position of the window at the same (clamped) index; media3 instead looks for a
                // later period of the old timeline that is still present.
                if (index == C.INDEX_UNSET) {
                    releasePeriodInternal();
                    periodUid = null;
                    pendingWindowPositionUs = C.TIME_UNSET;
                    if (!newTimeline.isEmpty() && windowIndex >= newTimeline.getWindowCount()) {
                        windowIndex = newTimeline.getWindowCount() - 1;
                    }
                    for (Listener listener : listeners) {
                        listener.onPositionDiscontinuity(DISCONTINUITY_REASON_REMOVE);
                    }
                    pendingEvents.add(EVENT_POSITION_DISCONTINUITY);
                } else {
                    windowIndex = newTimeline.getPeriod(index, timelinePeriod).windowIndex;
                }
            }
            for (Listener listener : listeners) {
                listener.onTimelineChanged(newTimeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
            }
            pendingEvents.add(EVENT_TIMELINE_CHANGED);
            try {
                maybeCreatePeriod();
            } catch (RuntimeException e) {
                handleError(ExoPlaybackException.createForUnexpected(e));
                return;
            }
            flushEvents();
            scheduleTick();
        });
    }

    @Override
    public void onPrepared(MediaPeriod mediaPeriod) {
        runOnLooper(() -> {
            if (released || mediaPeriod != period || periodPrepared) {
                return;
            }
            periodPrepared = true;
            try {
                selectTracks(true);
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            } catch (RuntimeException e) {
                Log.e(TAG, "Track selection failed", e);
                handleError(ExoPlaybackException.createForUnexpected(e));
                return;
            }
            flushEvents();
            scheduleTick();
        });
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
        // Loading is driven by the tick.
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        runOnLooper(() -> {
            if (released || period == null || !periodPrepared) {
                return;
            }
            try {
                selectTracks(false);
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            } catch (RuntimeException e) {
                handleError(ExoPlaybackException.createForUnexpected(e));
                return;
            }
            flushEvents();
        });
    }

    @Override
    public void onRendererCapabilitiesChanged(Renderer renderer) {
        onTrackSelectionsInvalidated();
    }

    /** Asks the selector for tracks and applies the result (on a reselection only if it differs). */
    private void selectTracks(boolean initial) throws ExoPlaybackException {
        MediaPeriod current = period;
        ExoTrackSelection[] selections = new ExoTrackSelection[renderers.length];
        TrackSelectorResult result = null;
        TrackGroupArray groups = current.getTrackGroups();
        if (trackSelector != null) {
            Object manifest = current.getManifest();
            if (manifest == null && !timeline.isEmpty()) {
                manifest = timeline.getWindow(windowIndex, window).manifest;
            }
            result = trackSelector.selectTracks(rendererCapabilities, groups, periodId, timeline, manifest);
            if (!initial && result.isEquivalent(selectorResult)) {
                return;
            }
            if (result.selections != null) {
                for (int i = 0; i < selections.length && i < result.selections.length; i++) {
                    selections[i] = result.selections[i];
                }
            }
        }
        syncPosition();
        // Each selection disables every renderer and asks the period for new streams with none
        // retained (mayRetain stays all false), while media3 keeps the renderers and streams whose
        // selection did not change.
        for (Renderer renderer : renderers) {
            disableRenderer(renderer);
        }
        if (selectorResult != null && selectorResult.selections != null) {
            for (ExoTrackSelection selection : selectorResult.selections) {
                if (selection != null) {
                    selection.disable();
                }
            }
        }
        SampleStream[] streams = new SampleStream[renderers.length];
        boolean[] mayRetain = new boolean[renderers.length];
        boolean[] resetFlags = new boolean[renderers.length];
        long positionUs = current.selectTracks(selections, mayRetain, streams, resetFlags, periodPositionUs);
        if (period != current) {
            return;
        }
        periodPositionUs = positionUs;
        selectorResult = result;
        for (ExoTrackSelection selection : selections) {
            if (selection != null) {
                selection.enable();
                selection.onPlaybackSpeed(playbackParameters.speed);
            }
        }
        for (int i = 0; i < renderers.length; i++) {
            if (selections[i] != null && streams[i] != null && (result == null || result.isRendererEnabled(i))) {
                enableRenderer(i, selections[i], streams[i], result, positionUs);
            }
        }
        if (trackSelector != null && result != null) {
            trackSelector.onSelectionActivated(result.info);
        }
        loadControl.onTracksSelected(timeline, periodId, renderers, groups, selections);
        if (initial) {
            for (MediaPeriodListener listener : periodListeners) {
                listener.onPeriodPrepared(current, selections);
            }
        }
    }

    private void enableRenderer(int index, ExoTrackSelection selection, SampleStream stream,
            @Nullable TrackSelectorResult result, long positionUs) throws ExoPlaybackException {
        Format[] formats = new Format[selection.length()];
        for (int j = 0; j < formats.length; j++) {
            formats[j] = selection.getFormat(j);
        }
        RendererConfiguration configuration = result != null && result.rendererConfigurations != null
                && result.rendererConfigurations[index] != null ? result.rendererConfigurations[index]
                : RendererConfiguration.DEFAULT;
        Renderer renderer = renderers[index];
        try {
            // The renderer offset is 0, so renderers here see period positions unchanged; media3
            // passes its renderer position offset, which starts at a large fixed value, so
            // renderer times there are shifted by it.
            renderer.enable(configuration, formats, stream, positionUs, false, true, positionUs, 0, periodId);
            if (isPlaying()) {
                renderer.start();
            }
        } catch (ExoPlaybackException e) {
            throw e;
        } catch (Throwable t) {
            // Only metadata renderers are driven by this engine; one that cannot even be enabled is left out.
            Log.w(TAG, "Renderer " + renderer.getName() + " could not be enabled: " + t);
        }
    }

    private void disableRenderer(Renderer renderer) {
        try {
            if (renderer.getState() != Renderer.STATE_DISABLED) {
                renderer.stop();
                renderer.disable();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Renderer " + renderer.getName() + " could not be disabled: " + t);
        }
    }

    private void startOrStopRenderers() {
        boolean playing = isPlaying();
        for (Renderer renderer : renderers) {
            try {
                if (playing && renderer.getState() == Renderer.STATE_ENABLED) {
                    renderer.start();
                } else if (!playing && renderer.getState() == Renderer.STATE_STARTED) {
                    renderer.stop();
                }
            } catch (Throwable t) {
                Log.w(TAG, "Renderer " + renderer.getName() + " could not change state: " + t);
            }
        }
    }

    private void resetRendererPositions(long positionUs) {
        for (Renderer renderer : renderers) {
            try {
                if (renderer.getState() != Renderer.STATE_DISABLED) {
                    renderer.resetPosition(positionUs);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Renderer " + renderer.getName() + " could not reset its position: " + t);
            }
        }
    }

    // State changes.

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        boolean wasPlaying = isPlaying();
        syncPosition();
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        pendingEvents.add(EVENT_PLAYBACK_STATE_CHANGED);
        if (state == STATE_IDLE || state == STATE_ENDED) {
            setIsLoading(false);
            audioFocus.update(false);
        }
        updateIsPlaying(wasPlaying);
    }

    private void updateIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Listener listener : listeners) {
                listener.onIsPlayingChanged(playing);
            }
            pendingEvents.add(EVENT_IS_PLAYING_CHANGED);
        }
        startOrStopRenderers();
    }

    private void setIsLoading(boolean loading) {
        if (isLoading == loading) {
            return;
        }
        isLoading = loading;
        for (Listener listener : listeners) {
            listener.onIsLoadingChanged(loading);
        }
        pendingEvents.add(EVENT_IS_LOADING_CHANGED);
    }

    private void handleError(ExoPlaybackException error) {
        Log.e(TAG, "Playback error", error);
        stopInternal();
        playerError = error;
        setPlaybackState(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        pendingEvents.add(EVENT_PLAYER_ERROR);
        flushEvents();
    }

    /**
     * Every ParserException maps to the malformed-manifest code here, and every other
     * HttpDataSourceException to a failed connection. media3 derives the code from the exception
     * instead, for example container against manifest, malformed against unsupported, or the data
     * source's own reason.
     */
    private static int errorCodeFor(IOException e) {
        if (e instanceof ParserException) {
            return PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        }
        if (e instanceof BehindLiveWindowException) {
            return PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
        }
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        }
        if (e instanceof HttpDataSource.HttpDataSourceException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        if (e instanceof FileNotFoundException) {
            return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        }
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    private MediaSource buildSource() {
        if (mediaSources.size() == 1) {
            return mediaSources.get(0);
        }
        // The playlist gets the unshuffled order, so with shuffle mode on the next and previous
        // windows still follow playlist order; media3 uses its own shuffle order, random by
        // default.
        ConcatenatingMediaSource playlist = new ConcatenatingMediaSource(false, false,
                new ShuffleOrder.UnshuffledShuffleOrder(0));
        playlist.addMediaSources(mediaSources);
        return playlist;
    }

    // Player / ExoPlayer.

    @Override
    public Looper getApplicationLooper() {
        return looper;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addMediaPeriodListener(MediaPeriodListener listener) {
        periodListeners.add(listener);
    }

    @Override
    public void removeMediaPeriodListener(MediaPeriodListener listener) {
        periodListeners.remove(listener);
    }

    @Override
    public void setMediaSources(List<MediaSource> newSources, int startWindowIndex, long startPositionMs) {
        verifyApplicationThread();
        boolean wasActive = playbackState != STATE_IDLE;
        stopInternal();
        playedAdGroupTimesUs.clear();
        mediaSources = new ArrayList<>(newSources);
        windowIndex = Math.max(0, startWindowIndex);
        pendingWindowPositionUs = startPositionMs == C.TIME_UNSET ? C.TIME_UNSET : C.msToUs(startPositionMs);
        periodUid = null;
        if (!timeline.isEmpty()) {
            timeline = Timeline.EMPTY;
            for (Listener listener : listeners) {
                listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            }
            pendingEvents.add(EVENT_TIMELINE_CHANGED);
        }
        if (wasActive) {
            if (mediaSources.isEmpty()) {
                setPlaybackState(STATE_ENDED);
            } else {
                setPlaybackState(STATE_BUFFERING);
                prepareSourceInternal();
            }
        }
        flushEvents();
        scheduleTick();
    }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        setMediaSources(Collections.singletonList(mediaSource), 0, C.TIME_UNSET);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        setMediaSource(mediaSource);
        prepare();
    }

    @Override
    public void prepare() {
        verifyApplicationThread();
        if (released || playbackState != STATE_IDLE) {
            return;
        }
        playerError = null;
        if (mediaSources.isEmpty()) {
            setPlaybackState(STATE_ENDED);
            flushEvents();
            return;
        }
        setPlaybackState(STATE_BUFFERING);
        audioFocus.update(playWhenReady);
        loadControl.onPrepared();
        prepareSourceInternal();
        flushEvents();
        scheduleTick();
    }

    private void prepareSourceInternal() {
        if (source != null) {
            return;
        }
        source = buildSource();
        sourcePrepared = true;
        try {
            source.prepareSource(this, bandwidthMeter.getTransferListener(), playerId);
        } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
        }
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        // This is always NONE here; media3 reports a reason, for instance while audio focus is
        // lost only for a short time.
        return PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        verifyApplicationThread();
        setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        audioFocus.update(playWhenReady && playbackState != STATE_IDLE && playbackState != STATE_ENDED);
    }

    private void setPlayWhenReady(boolean playWhenReady, int reason) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        boolean wasPlaying = isPlaying();
        syncPosition();
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, reason);
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        pendingEvents.add(EVENT_PLAY_WHEN_READY_CHANGED);
        updateIsPlaying(wasPlaying);
        flushEvents();
        scheduleTick();
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public boolean isPlayingAd() {
        return adGroupIndex != C.INDEX_UNSET;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        verifyApplicationThread();
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
            for (Listener listener : listeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
            pendingEvents.add(EVENT_REPEAT_MODE_CHANGED);
            flushEvents();
        }
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        verifyApplicationThread();
        if (this.shuffleModeEnabled != shuffleModeEnabled) {
            this.shuffleModeEnabled = shuffleModeEnabled;
            for (Listener listener : listeners) {
                listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }
            pendingEvents.add(EVENT_SHUFFLE_MODE_ENABLED_CHANGED);
            flushEvents();
        }
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(getCurrentWindowIndex(), C.TIME_UNSET);
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        verifyApplicationThread();
        if (windowIndex < 0 || (!timeline.isEmpty() && windowIndex >= timeline.getWindowCount())) {
            throw new IllegalSeekPositionException(timeline, windowIndex, positionMs);
        }
        long positionUs = positionMs == C.TIME_UNSET ? C.TIME_UNSET : C.msToUs(positionMs);
        syncPosition();
        adGroupIndex = C.INDEX_UNSET;
        adIndexInGroup = C.INDEX_UNSET;
        if (timeline.isEmpty() || source == null || playbackState == STATE_IDLE) {
            releasePeriodInternal();
            periodUid = null;
            this.windowIndex = windowIndex;
            pendingWindowPositionUs = positionUs;
        } else {
            long windowPosUs = positionUs != C.TIME_UNSET ? positionUs
                    : timeline.getWindow(windowIndex, window).defaultPositionUs;
            if (windowPosUs == C.TIME_UNSET) {
                releasePeriodInternal();
                periodUid = null;
                this.windowIndex = windowIndex;
                pendingWindowPositionUs = C.TIME_UNSET;
            } else {
                long[] resolved = resolvePeriodPosition(windowIndex, windowPosUs);
                Object uid = timeline.getUidOfPeriod((int) resolved[0]);
                if (period != null && periodPrepared && uid.equals(periodUid)) {
                    long adjustedUs = period.getAdjustedSeekPositionUs(resolved[1], seekParameters);
                    periodPositionUs = period.seekToUs(adjustedUs);
                    positionBaseRealtimeMs = SystemClock.elapsedRealtime();
                    fullyBufferedReported = false;
                    resetRendererPositions(periodPositionUs);
                } else {
                    releasePeriodInternal();
                    this.windowIndex = windowIndex;
                    pendingWindowPositionUs = C.TIME_UNSET;
                    createPeriodAt((int) resolved[0], resolved[1]);
                }
            }
        }
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
        }
        pendingEvents.add(EVENT_POSITION_DISCONTINUITY);
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            setPlaybackState(STATE_BUFFERING);
        }
        flushEvents();
        scheduleTick();
    }

    @Override
    public void stop() {
        verifyApplicationThread();
        stopInternal();
        playerError = null;
        setPlaybackState(STATE_IDLE);
        flushEvents();
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        stopInternal();
        audioFocus.abandon();
        pendingMessages.clear();
        released = true;
        handler.removeCallbacksAndMessages(null);
        loadControl.onReleased();
        // The selector is not released: the application may hand it to its next player, and a
        // released player ignores its invalidations.
        for (Renderer renderer : renderers) {
            try {
                renderer.reset();
                renderer.release();
            } catch (Throwable t) {
                Log.w(TAG, "Renderer " + renderer.getName() + " could not be released: " + t);
            }
        }
        playbackState = STATE_IDLE;
        pendingEvents.clear();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentPeriodIndex() {
        int index = currentPeriodIndex();
        if (index != C.INDEX_UNSET) {
            return index;
        }
        if (!timeline.isEmpty() && windowIndex < timeline.getWindowCount()) {
            // The period of the window position to be played.
            return (int) resolvePeriodPosition(windowIndex, windowPositionUs(0))[0];
        }
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return windowIndex;
    }

    @Override
    public int getNextWindowIndex() {
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getNextWindowIndex(windowIndex, repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode,
                        shuffleModeEnabled);
    }

    @Override
    public int getPreviousWindowIndex() {
        return timeline.isEmpty() ? C.INDEX_UNSET
                : timeline.getPreviousWindowIndex(windowIndex, repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_OFF : repeatMode,
                        shuffleModeEnabled);
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return adGroupIndex;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return adIndexInGroup;
    }

    @Override
    public long getCurrentPosition() {
        return isPlayingAd() ? C.usToMs(currentAdPositionUs()) : getContentPosition();
    }

    @Override
    public long getContentPosition() {
        return Math.max(0, C.usToMs(windowPositionUs(currentPeriodPositionUs())));
    }

    @Override
    public long getDuration() {
        // While an ad plays, this still gives the window's duration; media3 gives the ad's
        // duration then.
        if (timeline.isEmpty() || windowIndex >= timeline.getWindowCount()) {
            return C.TIME_UNSET;
        }
        return timeline.getWindow(windowIndex, window).getDurationMs();
    }

    @Override
    public long getContentDuration() {
        return getDuration();
    }

    @Override
    public long getBufferedPosition() {
        // Content buffering is reported here even while an ad plays; media3 reports the ad's
        // buffered position then.
        if (period == null || !periodPrepared) {
            return getCurrentPosition();
        }
        long positionUs = currentPeriodPositionUs();
        long bufferedUs = period.getBufferedPositionUs();
        if (bufferedUs == C.TIME_END_OF_SOURCE) {
            long durationUs = currentPeriodDurationUs();
            bufferedUs = durationUs != C.TIME_UNSET ? durationUs : positionUs;
        } else if (bufferedUs == C.TIME_UNSET) {
            bufferedUs = positionUs;
        }
        return Math.max(getCurrentPosition(), C.usToMs(windowPositionUs(Math.max(bufferedUs, positionUs))));
    }

    @Override
    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        // A zero duration gives 0 here, where media3 gives 100.
        if (duration == C.TIME_UNSET || duration == 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, getBufferedPosition() * 100 / duration));
    }

    @Override
    public long getTotalBufferedDuration() {
        return Math.max(0, getBufferedPosition() - getCurrentPosition());
    }

    @Override
    public long getBackBufferedPosition() {
        if (period == null || !periodPrepared) {
            return getCurrentPosition();
        }
        long backUs = period.getBackBufferedPositionUs();
        return backUs == C.TIME_UNSET ? getCurrentPosition() : Math.max(0, C.usToMs(windowPositionUs(backUs)));
    }

    @Override
    public long getPositionInPeriod() {
        return period == null ? 0 : C.usToMs(currentPeriodPositionUs());
    }

    @Override
    public boolean isCurrentWindowLive() {
        return !timeline.isEmpty() && windowIndex < timeline.getWindowCount()
                && timeline.getWindow(windowIndex, window).isLive();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return !timeline.isEmpty() && windowIndex < timeline.getWindowCount()
                && timeline.getWindow(windowIndex, window).isDynamic;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return !timeline.isEmpty() && windowIndex < timeline.getWindowCount()
                && timeline.getWindow(windowIndex, window).isSeekable;
    }

    @Nullable
    @Override
    public Object getCurrentManifest() {
        if (timeline.isEmpty() || windowIndex >= timeline.getWindowCount()) {
            return null;
        }
        return timeline.getWindow(windowIndex, window).manifest;
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target);
    }

    @Override
    public void sendMessage(PlayerMessage message) {
        if (message.getPositionMs() != C.TIME_UNSET) {
            runOnLooper(() -> {
                pendingMessages.add(message);
                deliverDueMessages();
            });
            return;
        }
        // A message without a position is handled at once on the calling thread; media3 hands it
        // to its playback thread and runs it on the message's looper.
        deliverMessage(message);
    }

    /** Delivers the position messages whose position playback has reached. */
    private void deliverDueMessages() {
        if (pendingMessages.isEmpty() || period == null) {
            return;
        }
        long positionMs = getCurrentPosition();
        for (PlayerMessage message : new ArrayList<>(pendingMessages)) {
            if (message.getPositionMs() <= positionMs) {
                pendingMessages.remove(message);
                deliverMessage(message);
            }
        }
    }

    private void deliverMessage(PlayerMessage message) {
        try {
            message.getTarget().handleMessage(message.getType(), message.getPayload());
        } catch (ExoPlaybackException e) {
            runOnLooper(() -> handleError(e));
        } catch (RuntimeException e) {
            // A RuntimeException from the target is only logged here, and playback goes on; in
            // media3 such an exception from a target handled on the playback thread ends playback
            // with an unexpected error.
            Log.w(TAG, "Message " + message.getType() + " failed: " + e);
        } finally {
            message.markAsProcessed(true);
        }
    }

    private void sendToRenderers(int trackType, int messageType, @Nullable Object payload) {
        for (Renderer renderer : renderers) {
            if (renderer.getTrackType() == trackType) {
                deliverMessage(createMessage(renderer).setType(messageType).setPayload(payload));
            }
        }
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        verifyApplicationThread();
        if (playbackParameters == null) {
            playbackParameters = PlaybackParameters.DEFAULT;
        }
        if (this.playbackParameters.equals(playbackParameters)) {
            return;
        }
        syncPosition();
        this.playbackParameters = playbackParameters;
        for (Renderer renderer : renderers) {
            try {
                renderer.setPlaybackSpeed(playbackParameters.speed, playbackParameters.speed);
            } catch (Throwable t) {
                Log.w(TAG, "Renderer " + renderer.getName() + " did not take the speed: " + t);
            }
        }
        if (selectorResult != null && selectorResult.selections != null) {
            for (ExoTrackSelection selection : selectorResult.selections) {
                if (selection != null) {
                    selection.onPlaybackSpeed(playbackParameters.speed);
                }
            }
        }
        for (Listener listener : listeners) {
            listener.onPlaybackParametersChanged(playbackParameters);
        }
        pendingEvents.add(EVENT_PLAYBACK_PARAMETERS_CHANGED);
        flushEvents();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public void setSeekParameters(@Nullable SeekParameters seekParameters) {
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    @Override
    public SeekParameters getSeekParameters() {
        return seekParameters;
    }

    @Override
    public void setRenderingInterval(int renderingIntervalMs) {
        // Only metadata renderers are driven here, at the tick.
    }

    @Override
    public void setUseStandaloneMediaClock(boolean useStandaloneMediaClock) {
        // The position always comes from the player's own clock here.
    }

    @Override
    public void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
        sendToRenderers(C.TRACK_TYPE_VIDEO, Renderer.MSG_SET_CHANGE_FRAME_RATE_STRATEGY, videoChangeFrameRateStrategy);
    }

    /**
     * The body is empty here, so the mode has no effect; in media3 foreground mode keeps disabled
     * renderers holding their resources.
     */
    @Override
    public void setForegroundMode(boolean foregroundMode) {
    }

    @Override
    public void setVolume(float volume) {
        verifyApplicationThread();
        float clamped = Math.max(0f, Math.min(1f, volume));
        if (this.volume == clamped) {
            return;
        }
        this.volume = clamped;
        sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_VOLUME, clamped * volumeFactor);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public AudioComponent getAudioComponent() {
        return this;
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        this.audioAttributes = audioAttributes;
        sendToRenderers(C.TRACK_TYPE_AUDIO, Renderer.MSG_SET_AUDIO_ATTRIBUTES, audioAttributes);
        audioFocus.setAttributes(audioAttributes, handleAudioFocus);
        audioFocus.update(playWhenReady && playbackState != STATE_IDLE && playbackState != STATE_ENDED);
    }

    @Override
    public void setAudioFocusCallback(@Nullable AudioFocusCallback audioFocusCallback) {
        this.audioFocusCallback = audioFocusCallback;
    }

    @Override
    public int getRendererCount() {
        return renderers.length;
    }

    @Override
    public Renderer getRenderer(int index) {
        return renderers[index];
    }

    @Override
    public int getRendererType(int index) {
        return renderers[index].getTrackType();
    }

    @Nullable
    @Override
    public TrackSelector getTrackSelector() {
        return trackSelector;
    }
}
