/*
 * Keeps the player's registered callback objects, one list per callback type, and passes each
 * player event to every listener of the matching type. Player code registers and unregisters
 * listeners through the overloaded addListener and removeListener methods, then calls the fire,
 * notify and report methods as events occur. Each of those returns early when its list is empty.
 * Otherwise it delivers either on the caller's thread or on the looper thread of the handler given
 * at construction, depending on the method. Error and connectivity reporting also log, set
 * crash-log keys, and remember whether a connectivity loss was already announced, so that lost and
 * gained reports alternate.
 */
package com.branovex.android.player;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.android.player.state.PlaybackStateChange;
import com.branovex.android.player.state.PlaybackStateListener;
import com.branovex.logutils.Log;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.DecoderCounters;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivery comes in three styles. Some methods always post to the handler, even from its own
 * thread. Some run inline when already on the handler's looper thread and post otherwise. A few,
 * such as the error, seek, size, seek-range, playback-state and transfer methods, always run
 * synchronously on whatever thread calls them.
 */
public class PlayerListeners {

    /**
     * Log tag for the warnings and errors written here, such as a null error or an out-of-range
     * quality index.
     */
    private static final String TAG = "PlayerListeners";

    /**
     * Its looper thread is the delivery thread. Methods compare that thread with
     * Thread.currentThread() to choose between running callbacks now and posting them. Posted
     * runnables run later, in the order they were posted.
     */
    @NonNull
    private final Handler handler;

    /**
     * Receives errors, state, position, size, duration, speed, display and buffering events. Its
     * emptiness also decides whether the connectivity reports do anything. Like every list here it
     * holds a CopyOnWriteArrayList, so each loop walks a snapshot: a listener may add or remove
     * listeners inside a callback without a ConcurrentModificationException, and the change
     * applies from the next event.
     */
    @NonNull
    private final List<PlayerListener> playerListeners;
    /**
     * Declared as the concrete CopyOnWriteArrayList type so that its addListener overload can call
     * addIfAbsent, which performs the duplicate check and the insert as one atomic step.
     */
    @NonNull
    private final CopyOnWriteArrayList<PlaybackStateListener> playbackStateListeners;
    /**
     * Target of the segment load lifecycle calls (started, completed, canceled, error) and of
     * upstream discards.
     */
    private final List<StreamingEventListener> streamingEventListeners;
    /**
     * Receives both the media-library Timeline changes and the media-library Period changes.
     * firePeriodChanged for that Period type reads this list, not periodChangedListeners.
     */
    private final List<TimelineListener> timelineListeners;
    /**
     * Receives lists of Metadata.Entry objects from fireMetadata.
     */
    private final List<MetadataListener> metadataListeners;

    // Dash specific
    private final List<CustomDashEventListener> customDashEventListeners;
    /**
     * Receives cue start and cue end callbacks for single EventMessage objects.
     */
    private final List<EventStreamListener> eventStreamListeners;
    /**
     * Receives whole EventStream lists together with the previous model period.
     */
    private final List<EventStreamListListener> eventStreamListListeners;

    /**
     * Receives license keys loaded, license keys changed and license load error callbacks. All
     * three are always posted to the handler.
     */
    private final List<DrmEventListener> drmEventListeners;
    /**
     * Receives onDestroy and onRelease with the controller passed in by the caller.
     */
    private final List<PlayerControllerListener> playerControllerListeners;
    /**
     * Receives the ad lifecycle callbacks, including the ad playback position, which is separate
     * from the player position.
     */
    private final List<AdInterface.Listener> adsListeners;
    /**
     * Receives the video, audio and subtitle track changes and the video quality changes. Quality
     * changes skip delivery while an ad is playing.
     */
    private final List<TrackSelectionListener> trackSelectionListeners;
    /**
     * Receives video, audio and subtitle format changes. Every one of these is always posted.
     */
    private final List<FormatChangeListener> formatChangeListeners;
    /**
     * Receives the buffering snapshot that fireLoadingChanged builds from its six arguments.
     */
    private final List<LoadControlListener> loadControlListeners;
    /**
     * Read without an emptiness check and without the handler, so its callbacks run on the
     * transferring thread.
     */
    private final List<TransferListener> transferListeners;
    /**
     * Receives dropped frames, decoder initialized and released, enabled, disabled, first frame
     * and input format changes.
     */
    private final List<VideoRendererListener> videoRendererListeners;
    /**
     * Read only by fireOnVideoFrameAboutToBeRendered.
     */
    private final List<VideoMetadataListener> videoMetadataListeners;
    /**
     * Receives audio decoder, enable, disable, input format, underrun and timestamp mismatch
     * callbacks.
     */
    private final List<AudioRendererListener> audioRendererListeners;
    /**
     * Receives catch-up start, end and seek callbacks.
     */
    private final List<CatchupListener> catchupListeners;
    /**
     * Receives redirect notifications with type, error code and both URLs.
     */
    private final List<HttpListener> httpListeners;
    /**
     * Receives URI rewrites reported through fireOnRequestUriChanged.
     */
    @NonNull
    private final List<RequestModifier.Listener> requestModifierListeners;
    /**
     * Receives original and effective URIs together with the PlayerConfig they belong to.
     */
    @NonNull
    private final List<EffectiveUrlListener> effectiveUrlListeners;
    /**
     * Holds listeners for the player model Timeline, as opposed to the media-library Timeline kept
     * in timelineListeners.
     */
    private final List<TimelineChangedListener> timelineChangedListeners;
    /**
     * Holds listeners for the player model Timeline.Period, as opposed to the media-library Period
     * that goes to timelineListeners.
     */
    private final List<PeriodChangedListener> periodChangedListeners;
    /**
     * Receives added, removed and updated EventMessage collections from fireTimelineEventsChanged.
     */
    private final List<EventMessagesListener> eventMessagesListeners;

    /**
     * Set when a connectivity-lost error is delivered. Cleared when a gained error is delivered or
     * when reset() runs. The report methods read and write it only on the handler thread.
     */
    private boolean connectivityLostReported;

    /**
     * Package-private. Every list starts empty and is a CopyOnWriteArrayList, so a registration
     * made on one thread never disturbs a delivery loop running on another.
     */
    PlayerListeners(@NonNull Handler handler) {
        this.handler = handler;

        playerListeners = new CopyOnWriteArrayList<PlayerListener>();
        playbackStateListeners = new CopyOnWriteArrayList<PlaybackStateListener>();
        streamingEventListeners = new CopyOnWriteArrayList<StreamingEventListener>();
        timelineListeners = new CopyOnWriteArrayList<TimelineListener>();
        drmEventListeners = new CopyOnWriteArrayList<DrmEventListener>();
        metadataListeners = new CopyOnWriteArrayList<MetadataListener>();

        // Dash specific
        customDashEventListeners = new CopyOnWriteArrayList<CustomDashEventListener>();
        eventStreamListeners = new CopyOnWriteArrayList<EventStreamListener>();
        eventStreamListListeners = new CopyOnWriteArrayList<EventStreamListListener>();

        playerControllerListeners = new CopyOnWriteArrayList<PlayerControllerListener>();
        adsListeners = new CopyOnWriteArrayList<AdInterface.Listener>();
        trackSelectionListeners = new CopyOnWriteArrayList<TrackSelectionListener>();
        formatChangeListeners = new CopyOnWriteArrayList<FormatChangeListener>();
        loadControlListeners = new CopyOnWriteArrayList<LoadControlListener>();
        transferListeners = new CopyOnWriteArrayList<TransferListener>();
        videoRendererListeners = new CopyOnWriteArrayList<VideoRendererListener>();
        videoMetadataListeners = new CopyOnWriteArrayList<VideoMetadataListener>();
        audioRendererListeners = new CopyOnWriteArrayList<AudioRendererListener>();
        catchupListeners = new CopyOnWriteArrayList<CatchupListener>();
        httpListeners = new CopyOnWriteArrayList<HttpListener>();
        requestModifierListeners = new CopyOnWriteArrayList<>();
        effectiveUrlListeners = new CopyOnWriteArrayList<>();
        timelineChangedListeners = new CopyOnWriteArrayList<>();
        periodChangedListeners = new CopyOnWriteArrayList<>();
        eventMessagesListeners = new CopyOnWriteArrayList<>();
    }

    void addListener(@NonNull DrmEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!drmEventListeners.contains(listener)) {
            drmEventListeners.add(listener);
        }
    }

    void addListener(@NonNull TrackSelectionListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!trackSelectionListeners.contains(listener)) {
            trackSelectionListeners.add(listener);
        }
    }

    void addListener(@NonNull FormatChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!formatChangeListeners.contains(listener)) {
            formatChangeListeners.add(listener);
        }
    }

    void addListener(@NonNull LoadControlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!loadControlListeners.contains(listener)) {
            loadControlListeners.add(listener);
        }
    }

    /**
     * Registering a first player listener also enables reportConnectivityLost and
     * reportConnectivityGained, which return at once while this list is empty.
     */
    void addListener(@NonNull PlayerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    /**
     * addIfAbsent combines the presence test and the insert. A listener that is already registered
     * is left in place and the list is unchanged.
     */
    void addListener(@NonNull PlaybackStateListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        playbackStateListeners.addIfAbsent(listener);
    }

    /**
     * The renderer notifications from fireDroppedFrames through fireOnVideoInputFormatChanged go
     * to this list. The per-frame notification goes to videoMetadataListeners instead.
     */
    void addListener(@NonNull VideoRendererListener listener){

        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!videoRendererListeners.contains(listener)) {
            videoRendererListeners.add(listener);
        }
    }

    /**
     * A listener registered only here receives fireOnVideoFrameAboutToBeRendered calls and none of
     * the other video renderer callbacks.
     */
    void addListener(@NonNull VideoMetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!videoMetadataListeners.contains(listener)) {
            videoMetadataListeners.add(listener);
        }
    }

    void addListener(@NonNull AudioRendererListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!audioRendererListeners.contains(listener)) {
            audioRendererListeners.add(listener);
        }
    }

    void addListener(@NonNull CatchupListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!catchupListeners.contains(listener)) {
            catchupListeners.add(listener);
        }
    }

    void addListener(@NonNull HttpListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!httpListeners.contains(listener)) {
            httpListeners.add(listener);
        }
    }

    void addListener(@NonNull RequestModifier.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!requestModifierListeners.contains(listener)) {
            requestModifierListeners.add(listener);
        }
    }

    void addListener(@NonNull EffectiveUrlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!effectiveUrlListeners.contains(listener)) {
            effectiveUrlListeners.add(listener);
        }
    }

    void addListener(@NonNull TimelineChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!timelineChangedListeners.contains(listener)) {
            timelineChangedListeners.add(listener);
        }
    }

    void addListener(@NonNull PeriodChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!periodChangedListeners.contains(listener)) {
            periodChangedListeners.add(listener);
        }
    }

    void addListener(@NonNull EventMessagesListener listener) {
        eventMessagesListeners.add(listener);
    }

    /**
     * Every removeListener overload with a check throws on null and otherwise removes the first
     * equal entry. Removing a listener that was never added changes nothing. A posted delivery
     * reads the list when it runs, so a listener removed before that is not called. A listener
     * removed by an earlier listener during a running loop still receives that one event, because
     * the loop walks a snapshot.
     */
    void removeListener(@NonNull AudioRendererListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        audioRendererListeners.remove(listener);
    }

    void removeListener(@NonNull VideoRendererListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        videoRendererListeners.remove(listener);
    }

    void removeListener(@NonNull VideoMetadataListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        videoMetadataListeners.remove(listener);
    }

    void removeListener(@NonNull DrmEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        drmEventListeners.remove(listener);
    }


    /**
     * Removing the last player listener makes later connectivity reports return before they read
     * or change connectivityLostReported.
     */
    void removeListener(@NonNull PlayerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        playerListeners.remove(listener);
    }

    void removeListener(@NonNull PlaybackStateListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        // CopyOnWriteArrayList.remove copies the backing array, so a delivery loop already running
        // keeps its own snapshot.
        playbackStateListeners.remove(listener);
    }

    void removeListener(@NonNull TrackSelectionListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        trackSelectionListeners.remove(listener);
    }

    void removeListener(@NonNull FormatChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        formatChangeListeners.remove(listener);
    }

    void removeListener(@NonNull LoadControlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        loadControlListeners.remove(listener);
    }

    /**
     * Streaming listeners get load events inline when the loader already runs on the handler
     * thread, and through a post otherwise.
     */
    void addListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!streamingEventListeners.contains(listener)){
            streamingEventListeners.add(listener);
        }
    }

    /**
     * A listener added here receives both the media-library timeline changes and the media-library
     * period changes.
     */
    void addListener(@NonNull TimelineListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!timelineListeners.contains(listener)){
            timelineListeners.add(listener);
        }
    }

    void removeListener(@NonNull PlayerControllerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        playerControllerListeners.remove(listener);
    }

    void addListener(@NonNull PlayerControllerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!playerControllerListeners.contains(listener)) {
            playerControllerListeners.add(listener);
        }
    }

    /**
     * Because transfer callbacks are not posted, a removal made on one thread can race with a loop
     * on the transferring thread; that loop still finishes over its snapshot.
     */
    void removeListener(@NonNull TransferListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        transferListeners.remove(listener);
    }

    void addListener(@NonNull TransferListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!transferListeners.contains(listener)) {
            transferListeners.add(listener);
        }
    }

    /**
     * Public, while most overloads here are package-private. The null and duplicate handling is
     * the same as elsewhere.
     */
    public void removeListener(@NonNull AdInterface.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        adsListeners.remove(listener);
    }

    public void addListener(@NonNull AdInterface.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!adsListeners.contains(listener)) {
            adsListeners.add(listener);
        }
    }

    void removeListener(@NonNull MetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        metadataListeners.remove(listener);
    }

    void addListener(@NonNull MetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!metadataListeners.contains(listener)) {
            metadataListeners.add(listener);
        }
    }

    void removeListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        streamingEventListeners.remove(listener);
    }

    void removeListener(@NonNull TimelineListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        timelineListeners.remove(listener);
    }

    void removeListener(@NonNull CatchupListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        catchupListeners.remove(listener);
    }

    void removeListener(@NonNull HttpListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        httpListeners.remove(listener);
    }

    void removeListener(@NonNull RequestModifier.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        requestModifierListeners.remove(listener);
    }

    void removeListener(@NonNull EffectiveUrlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        effectiveUrlListeners.remove(listener);
    }

    void removeListener(@NonNull TimelineChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        timelineChangedListeners.remove(listener);
    }

    void removeListener(@NonNull PeriodChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        periodChangedListeners.remove(listener);
    }

    void removeListener(@NonNull EventMessagesListener listener) {
        eventMessagesListeners.remove(listener);
    }

    /**
     * The DASH event overloads are public and follow the same null and duplicate rules as the
     * package-private ones.
     */
    public void addListener(@NonNull CustomDashEventListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!customDashEventListeners.contains(listener)){
            customDashEventListeners.add(listener);
        }
    }

    public void addListener(@NonNull EventStreamListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!eventStreamListeners.contains(listener)){
            eventStreamListeners.add(listener);
        }
    }

    public void removeListener(@NonNull CustomDashEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        customDashEventListeners.remove(listener);
    }

    public void removeListener(@NonNull EventStreamListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        eventStreamListeners.remove(listener);
    }

    /**
     * Listeners here receive whole event stream lists, while EventStreamListener listeners receive
     * one message per cue start or end.
     */
    public void addListener(@NonNull EventStreamListListener listener){
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        if (!eventStreamListListeners.contains(listener)){
            eventStreamListListeners.add(listener);
        }
    }

    public void removeListener(@NonNull EventStreamListListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }

        eventStreamListListeners.remove(listener);
    }

    /**
     * Runs the callbacks synchronously on the caller's thread. Unlike fireError, it neither logs
     * the exception nor reports it to Crashlog. With no listeners it returns before the null
     * check, so a null error is then dropped without a warning. With listeners present, a null
     * error produces only the warning.
     */
    public void fireFatalErrorOccurred(@NonNull BranovexPlayerException error) {
        if (playerListeners.isEmpty()) {
            return;
        }

        if (error != null) {
            for (PlayerListener l : playerListeners) {
                l.onFatalErrorOccurred(error);
            }
        } else {
            Log.w(TAG, "Unable to delegate NULL error");
        }
    }

    /**
     * Logging and the crash report happen before the listener check, so they occur even when
     * nobody listens. A report is sent only when CRASHLOG_AUTO_REPORT is non-negative and the
     * error's severity is at least that value. With a threshold of 1, severity 2 is reported and
     * severity 0 is not; a threshold of -1 turns automatic reports off. Delivery is synchronous on
     * the caller's thread.
     */
    public void fireError(@NonNull final BranovexPlayerException error) {
        if (error != null) {
            error.log();
            if (PlayerSDK.CRASHLOG_AUTO_REPORT >= 0 && error.getSeverity() >= PlayerSDK.CRASHLOG_AUTO_REPORT) {
                Crashlog.report(error);
            }
        }
        if (playerListeners.isEmpty()) {
            return;
        }

        if (error != null) {
            for (PlayerListener l : playerListeners) {
                l.onError(error);
            }
        } else {
            Log.w(TAG, "Unable to delegate NULL error");
        }
    }

    /**
     * Always posts, even from the handler thread, so listeners see the new state only after the
     * current handler message has finished. The emptiness check uses the list at call time, while
     * the loop uses the list at run time.
     */
    void fireStateChanged(@NonNull final PlayerController.State state){
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Delivered inline on the caller's thread with no handler hop. The early return only skips an
     * empty loop.
     */
    void notifyPlaybackStateChanged(@NonNull final PlaybackStateChange playbackStateChange){
        if(playbackStateListeners.isEmpty()){
            return;
        }

        for(PlaybackStateListener listener: playbackStateListeners){
            listener.onStateChanged(playbackStateChange);
        }
    }

    /**
     * Synchronous on the caller's thread. This callback can therefore arrive before position or
     * state updates that were posted earlier but have not yet run.
     */
    void fireSeekTo(final long pos) {
        if (playerListeners.isEmpty()) {
            return;
        }
        for (PlayerListener l : playerListeners) {
            l.onSeekTo(pos);
        }
    }

    /**
     * The crash-log key is written before the listener check, so it stays current with no
     * listeners; a 1920 by 1080 video stores the text 1920x1080. The pixel ratio goes to listeners
     * only. Delivery is synchronous.
     */
    void fireVideoSizeChanged(final int videoWidth, final int videoHeight, float pixelWidthHeightRatio) {
        Crashlog.set("CL-Playback-Video", videoWidth + "x" + videoHeight);
        if (playerListeners.isEmpty()) {
            return;
        }

        for (PlayerListener l : playerListeners) {
            l.onVideoSizeChanged(videoWidth, videoHeight, pixelWidthHeightRatio);
        }
    }


    /**
     * Synchronous on the caller's thread. Both bounds are forwarded unchanged, with no check that
     * start is not after end.
     */
    void fireSeekRangeChanged(long startTimeMs, long endTimeMs) {
        if (playerListeners.isEmpty()) {
            return;
        }

        for (PlayerListener l : playerListeners) {
            l.onSeekRangeChanged(startTimeMs, endTimeMs);
        }
    }

    /**
     * Records the position for crash logs before the listener check, then always posts. The value
     * is captured when called, so listeners receive the position as of the call even if playback
     * has moved on by the time the runnable runs.
     */
    void firePlaybackPositionChanged(final long playbackPositionMs) {
        Crashlog.set("CL-Playback-PositionMS", playbackPositionMs);
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onPlaybackPositionChanged(playbackPositionMs);
                }
            }
        });

    }

    /**
     * Always posted. The same DisplayInfo instance that the caller passed reaches every listener.
     */
    void fireDisplayChanged(final DisplayInfo info, final boolean seekable) {
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onDisplayChanged(info, seekable);
                }
            }
        });

    }

    /**
     * Always posted. The value is forwarded with no unit conversion, so listeners get exactly the
     * caller's number.
     */
    void fireDurationChanged(final long durationUs) {
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onDurationChanged(durationUs);
                }
            }
        });

    }

    /**
     * Always posted. Two quick calls with 1.0 and then 2.0 reach each listener in that order,
     * because posts run first in, first out.
     */
    void fireSpeedChanged(final float speed) {
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onSpeedChanged(speed);
                }
            }
        });

    }

    /**
     * Carries no data. Listeners must query the controller themselves when the posted callback
     * runs.
     */
    void firePlayerModelChanged() {
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onPlayerModelChanged();
                }
            }
        });

    }

    /**
     * Always posted. Every listener receives the same list instance the caller passed in, so a
     * listener holding on to it sees any later change the caller makes to that list.
     */
    void fireTrackKeyStatusChanged(final List<VideoTrackQuality> trackList) {
        if (playerListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onVideoKeyStatusChanged(trackList);
                }
            }
        });

    }

    /**
     * Reads format.bitrate for the crash log before checking for listeners, so format must be
     * non-null even when nobody listens. trackQuality may be null and is forwarded as is. Delivery
     * is always posted.
     */
    void fireVideoFormatChanged(@NonNull final Format format, final int trackSelectionReason, final long mediaTimeMs, @Nullable final VideoTrackQuality trackQuality) {
        Crashlog.set("CL-Playback-Video-Bitrate", format.bitrate);
        if (formatChangeListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onVideoFormatChange(format, trackSelectionReason, mediaTimeMs, trackQuality);
                }
            }
        });
    }

    /**
     * Same as the video variant, but records the audio bitrate key and has no quality argument.
     */
    void fireAudioFormatChanged(@NonNull final Format format, final int trackSelectionReason, final long mediaTimeMs) {
        Crashlog.set("CL-Playback-Audio-Bitrate", format.bitrate);
        if (formatChangeListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onAudioFormatChange(format, trackSelectionReason, mediaTimeMs);
                }
            }
        });
    }

    /**
     * Unlike the audio and video variants, records nothing in the crash log and reads no field of
     * format.
     */
    void fireSubtitleFormatChanged(@NonNull final Format format, final int trackSelectionReason, final long mediaTimeMs) {
        if (formatChangeListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onSubtitleFormatChange(format, trackSelectionReason, mediaTimeMs);
                }
            }
        });
    }

    /**
     * Always posted. All six values are captured at call time, so several quick calls reach
     * listeners in call order with their original values.
     */
    void fireLoadingChanged(final boolean loading, final long bufferedDurationUs, final long audioBufferedDurationUs,
                            final long videoBufferedDurationUs, final boolean allRendererReadyOrEnded, final float bufferLoad) {
        if (loadControlListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LoadControlListener l : loadControlListeners) {
                    l.onLoadingChanged(loading, bufferedDurationUs, audioBufferedDurationUs, videoBufferedDurationUs, allRendererReadyOrEnded, bufferLoad);
                }
            }
        });

    }

    /**
     * Runs inline on the handler thread and posts otherwise, so a caller on that thread gets the
     * callbacks before this method returns. The argument order differs from the listener call: the
     * listener receives dataType before trackType, and bytesLoaded after elapsedRealtimeMs. Since
     * these are all numbers, a caller mixing up the order gets no compile error.
     */
    void fireDownloadCompleted(final DataSpec dataSpec, final int trackType, final int dataType, final long bytesLoaded,
                               final int reason, final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                               final long elapsedRealtimeMs, final long loadDurationMs, final int currentAttempt,
                               final int maxAttempts, final Map<String, List<String>> responseHeaders) {
        if (streamingEventListeners.isEmpty()){
            return;
        }
        // Built once and used by both branches, so the inline and the posted path deliver
        // identical arguments.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadCompleted(dataSpec, dataType, trackType, reason, format, mediaStartTimeMs,
                            mediaEndTimeMs, elapsedRealtimeMs, bytesLoaded, loadDurationMs, currentAttempt,
                            maxAttempts, responseHeaders);
                }
            }
        };

        // Equal threads mean run now; different threads mean post to the handler's queue.
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Same dispatch rule as fireDownloadCompleted. The listener again receives dataType before
     * trackType, and this call carries no byte count or timing values.
     */
    void fireDownloadStarted(final DataSpec dataSpec, final int trackType, final int dataType, final int reason,
                             final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                             final int currentAttempt, final int maxAttempts, final Map<String, List<String>> responseHeaders) {
        if (streamingEventListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadStarted(dataSpec, dataType, trackType, reason, format, mediaStartTimeMs,
                            mediaEndTimeMs, currentAttempt, maxAttempts, responseHeaders);
                }
            }
        };
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Same argument reordering as fireDownloadCompleted, delivered to onLoadCanceled.
     */
    void fireDownloadCanceled(final DataSpec dataSpec, final int trackType, final int dataType, final long bytesLoaded,
                              final int reason, final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                              final long elapsedRealtimeMs, final long loadDurationMs, final int currentAttempt,
                              final int maxAttempts, final Map<String, List<String>> responseHeaders) {
        if (streamingEventListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadCanceled(dataSpec, dataType, trackType, reason, format, mediaStartTimeMs, mediaEndTimeMs,
                            elapsedRealtimeMs, bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, responseHeaders);
                }
            }
        };
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Same argument reordering as fireDownloadCompleted. downloadException may be null and is
     * forwarded unchanged as the last argument.
     */
    void fireDownloadError(final DataSpec dataSpec, final int trackType, final int dataType, final long bytesLoaded,
                           final int reason, final Format format, final long mediaStartTimeMs, final long mediaEndTimeMs,
                           final long elapsedRealtimeMs, final long loadDurationMs, final int currentAttempt,
                           final int maxAttempts, final Map<String, List<String>> responseHeaders,
                           @Nullable final DownloadException downloadException) {
        if (streamingEventListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadError(dataSpec, dataType, trackType, reason, format, mediaStartTimeMs,
                            mediaEndTimeMs, elapsedRealtimeMs, bytesLoaded, loadDurationMs, currentAttempt,
                            maxAttempts, responseHeaders, downloadException);
                }
            }
        };
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Forwards the track value and the discarded media range unchanged. Runs inline on the handler
     * thread, posted otherwise.
     */
    void fireUpstreamDiscarded(final int track, final long mediaStartTimeMs, final long mediaEndTimeMs) {
        if (streamingEventListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onUpstreamDiscarded(track, mediaStartTimeMs, mediaEndTimeMs);
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Two overloads share this name. This one takes the media-library Timeline plus an optional
     * manifest and goes to timelineListeners. The next takes the model Timeline and goes to
     * timelineChangedListeners. The overload is chosen from the argument's static type, so one
     * call reaches one list, never both.
     */
    void fireTimelineChanged(final com.branovex.media3.common.Timeline timeline, @Nullable final Object manifest) {
        if (timelineListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (TimelineListener l : timelineListeners) {
                    l.onTimelineChanged(timeline, manifest);
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Model-level timeline. Overloads are chosen at compile time, so passing a bare null needs a
     * cast to pick this one over the media-library variant.
     */
    void fireTimelineChanged(final com.branovex.android.player.models.Timeline timeline) {
        if (timelineChangedListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (TimelineChangedListener l : timelineChangedListeners) {
                    l.onTimelineChanged(timeline);
                }
            }
        };
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Reads timelineListeners, the same list as the media-library fireTimelineChanged. period may
     * be null and is forwarded as is.
     */
    void firePeriodChanged(@Nullable final com.branovex.media3.common.Timeline.Period period) {
        if (timelineListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (TimelineListener l : timelineListeners) {
                    l.onPeriodChanged(period);
                }
            }
        };

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Model-level period delivered to periodChangedListeners. A null period is forwarded
     * unchanged.
     */
    void firePeriodChanged(@Nullable final com.branovex.android.player.models.Timeline.Period period) {
        if (periodChangedListeners.isEmpty()){
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (PeriodChangedListener l : periodChangedListeners) {
                    l.onPeriodChanged(period);
                }
            }
        };
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(runnable);
        }else {
            runnable.run();
        }
    }

    /**
     * Off the handler thread it posts a call to itself. That call repeats the emptiness check at
     * run time and then takes the inline branch. The three collections are passed by reference, so
     * changing them after the call changes what a posted delivery sees.
     */
    void fireTimelineEventsChanged(@NonNull PlayerConfig config, @NonNull Collection<EventMessage> added,
                                    @NonNull Collection<EventMessage> removed, @NonNull Collection<EventMessage> updated) {
        if (eventMessagesListeners.isEmpty()) {
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(() -> fireTimelineEventsChanged(config, added, removed, updated));
        } else {
            for (EventMessagesListener listener : eventMessagesListeners) {
                listener.onEventsChanged(config, added, removed, updated);
            }
        }
    }

    /**
     * Always posted, even from the handler thread. Public, unlike most fire methods here.
     */
    public void fireLicenseKeysLoaded() {
        if (drmEventListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseKeysLoaded();
                }
            }
        });

    }

    /**
     * Same always-post rule as fireLicenseKeysLoaded, delivered to onLicenseKeysChanged.
     */
    public void fireLicenseKeysChanged() {
        if (drmEventListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseKeysChanged();
                }
            }
        });

    }

    /**
     * Always posted. The attempt counters are forwarded unchanged; a call with 2 and 3 reaches
     * listeners as 2 and 3. downloadException may be null.
     */
    void fireLicenseLoadError(
            final int currentAttempt, final int maxAttempts, @Nullable final DownloadException downloadException) {
        if (drmEventListeners.isEmpty()){
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseLoadError(currentAttempt, maxAttempts, downloadException);
                }
            }
        });
    }

    /**
     * Inline on the handler thread, posted otherwise. Every listener receives the same entry list
     * instance.
     */
    void fireMetadata(@NonNull final List<Metadata.Entry> metadata) {
        if (metadataListeners.isEmpty()) {
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (MetadataListener l : metadataListeners) {
                        l.onMetadata(metadata);
                    }
                }
            });
        } else {
            for (MetadataListener l : metadataListeners) {
                l.onMetadata(metadata);
            }
        }
    }

    /**
     * Inline on the handler thread, posted otherwise. The event object is shared by all listeners.
     */
    void fireCustomDashEvent(@NonNull final CustomDashEventListener.CustomEvent customEvent){
        if(customDashEventListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CustomDashEventListener l : customDashEventListeners) {
                        l.onCustomDashEvent(customEvent);
                    }
                }
            });
        } else {
            for (CustomDashEventListener l : customDashEventListeners) {
                l.onCustomDashEvent(customEvent);
            }
        }
    }

    /**
     * When both a cue start and its cue end are posted, they run in posting order, so a start
     * posted first is seen first.
     */
    void fireCueStartEvent(@NonNull final EventMessage eventMessage){
        if(eventStreamListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListener l : eventStreamListeners) {
                        l.onCueStart(eventMessage);
                    }
                }
            });
        } else {
            for (EventStreamListener l : eventStreamListeners) {
                l.onCueStart(eventMessage);
            }
        }
    }


    /**
     * Mirror of fireCueStartEvent that calls onCueEnd with the same dispatch rule.
     */
    void fireCueEndEvent(@NonNull final EventMessage eventMessage){
        if(eventStreamListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListener l : eventStreamListeners) {
                        l.onCueEnd(eventMessage);
                    }
                }
            });
        } else {
            for (EventStreamListener l : eventStreamListeners) {
                l.onCueEnd(eventMessage);
            }
        }
    }

    /**
     * Neither argument is annotated. Both are forwarded unchanged, including null.
     */
    void fireEventsUpdatedEvent(List<EventStream> eventStreams, com.branovex.android.player.models.Timeline.Period oldPeriod){
        if (eventStreamListListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListListener l : eventStreamListListeners) {
                        l.onEventsUpdated(eventStreams, oldPeriod);
                    }
                }
            });
        } else {
            for (EventStreamListListener l : eventStreamListListeners) {
                l.onEventsUpdated(eventStreams, oldPeriod);
            }
        }
    }

    /**
     * From another thread this returns before any listener has run, so a caller must not assume
     * listeners have seen onDestroy when it continues.
     */
    void fireOnDestroy(@NonNull final PlayerController playerController){
        if (playerControllerListeners.isEmpty()) {
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerControllerListener l : playerControllerListeners) {
                        l.onDestroy(playerController);
                    }
                }
            });
        } else {
            for (PlayerControllerListener l : playerControllerListeners) {
                l.onDestroy(playerController);
            }
        }
    }

    /**
     * Same threading as fireOnDestroy. When both are posted from the same thread, listeners see
     * them in call order.
     */
    void fireOnRelease(@NonNull final PlayerController playerController) {
        if (playerControllerListeners.isEmpty()) {
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerControllerListener l : playerControllerListeners) {
                        l.onRelease(playerController);
                    }
                }
            });
        } else {
            for (PlayerControllerListener l : playerControllerListeners) {
                l.onRelease(playerController);
            }
        }
    }

    /**
     * Unlike the other methods, it moves to the handler thread before checking anything, so the
     * listener list, the ad state and the quality list are all read at delivery time. Deliveries
     * are suppressed while an ad is reported playing. The quality delivered is the one of
     * getVideoQualities, as it stands then, that carries the selected format.
     */
    void fireVideoQualityChanged(
            final @NonNull PlayerController playerController, final @NonNull Format format, final int trackSelectionReason,
            @Nullable
            final String trackSelectionData, final long bufferSize, final long bitrateEstimate) {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(() -> fireVideoQualityChanged(playerController, format, trackSelectionReason, trackSelectionData,
                    bufferSize, bitrateEstimate));
        }else {
            // Checked only on the handler thread, so an ad that starts between the post and the
            // run also suppresses the delivery.
            if (trackSelectionListeners.isEmpty() || playerController.getAdInterface().isPlaying()) {
                return;
            }
            VideoTrackQuality quality = null;
            for (VideoTrackQuality q : playerController.getVideoQualities()) {
                if (quality == null && VideoTrackSelection.matches(format, q.getFormat())) {
                    quality = q;
                }
            }
            if (quality == null) {
                Log.e(TAG, "Unable to find the quality by format");
                return;
            }
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onVideoQualitySelectionChanged(quality, trackSelectionReason, trackSelectionData, bufferSize, bitrateEstimate);
            }
        }
    }

    /**
     * videoTrack may be null and is forwarded unchanged. Inline on the handler thread, posted
     * otherwise.
     */
    void fireVideoTrackChanged(@Nullable final VideoTrack videoTrack) {
        if (trackSelectionListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onVideoTrackChanged(videoTrack);
                    }
                }
            });
        }else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onVideoTrackChanged(videoTrack);
            }
        }

    }

    /**
     * audioTrack may be null and is forwarded unchanged, with the same dispatch rule as the video
     * variant.
     */
    void fireAudioTrackChanged(@Nullable final AudioTrack audioTrack) {
        if (trackSelectionListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onAudioTrackChanged(audioTrack);
                    }
                }
            });
        }else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onAudioTrackChanged(audioTrack);
            }
        }

    }

    /**
     * subtitleTrack may be null, for example when subtitles are turned off, and is forwarded
     * unchanged.
     */
    void fireSubtitleTrackChanged(@Nullable final SubtitleTrack subtitleTrack) {
        if (trackSelectionListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onSubtitleTrackChanged(subtitleTrack);
                    }
                }
            });
        }else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onSubtitleTrackChanged(subtitleTrack);
            }
        }

    }

    /**
     * No emptiness check and no handler. Callbacks run synchronously on whichever thread calls
     * this, and each callback's running time adds directly to the caller's. An empty list makes
     * the loop do nothing.
     */
    void fireOnTransferStart(@NonNull final DataSource source, @NonNull final DataSpec dataSpec, final boolean isNetwork) {
        for (TransferListener l : transferListeners) {
            l.onTransferStart(source, dataSpec, isNetwork);
        }
    }

    /**
     * Same synchronous delivery as fireOnTransferStart, ending the transfer for each listener.
     */
    void fireOnTransferEnd(@NonNull final DataSource source, @NonNull final DataSpec dataSpec, final boolean isNetwork) {
        for (TransferListener l : transferListeners) {
            l.onTransferEnd(source, dataSpec, isNetwork);
        }
    }

    /**
     * The count is forwarded per call and not summed here. A listener wanting a total adds the
     * calls itself: calls with 4096 and 1024 make 5120 bytes.
     */
    void fireOnBytesTransferred(@NonNull final DataSource source, @NonNull final DataSpec dataSpec, final boolean isNetwork, final int bytesTransferred) {
        for (TransferListener l : transferListeners) {
            l.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
        }
    }

    /**
     * Inline on the handler thread, posted otherwise. The same Ad instance reaches every listener.
     */
    void fireOnAdWillStart(@NonNull final Ad ad){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdWillStart(ad);
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdWillStart(ad);
            }
        }
    }

    /**
     * Same dispatch rule as fireOnAdWillStart. When both are posted from one thread, will-start
     * runs before started.
     */
    void fireOnAdStarted(@NonNull final Ad ad){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdStarted(ad);
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdStarted(ad);
            }
        }
    }

    /**
     * Carries no ad, so listeners must already know which ad finished.
     */
    void fireOnAdCompleted(){
        if(adsListeners.isEmpty()){
            return;
        }
        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdCompleted();
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdCompleted();
            }
        }
    }

    /**
     * ad may be null while exception is required. Both are forwarded unchanged.
     */
    void fireOnAdError(@Nullable final Ad ad, @NonNull final BranovexPlayerException exception){
        if(adsListeners.isEmpty()){
            return;
        }
        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdError(ad,exception);
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdError(ad,exception);
            }
        }
    }

    /**
     * Carries no data. Inline on the handler thread, posted otherwise.
     */
    void fireOnAdSkipped(){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdSkipped();
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdSkipped();
            }
        }
    }

    /**
     * Posts a method reference to itself, so the posted run repeats the emptiness check and then
     * takes the inline branch.
     */
    void fireOnAdPaused(){
        if(adsListeners.isEmpty()){
            return;
        }
        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(this::fireOnAdPaused);
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdPaused();
            }
        }
    }

    /**
     * Off-thread calls repost this method with the same ad captured.
     */
    void fireOnAdResumed(@NonNull final Ad ad){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(() -> fireOnAdResumed(ad));
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdResumed(ad);
            }
        }
    }

    /**
     * clickthroughUrl may be null and is forwarded unchanged.
     */
    void fireOnAdClicked(@Nullable String clickthroughUrl){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(() -> fireOnAdClicked(clickthroughUrl));
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdClicked(clickthroughUrl);
            }
        }
    }

    /**
     * Delivered to ad listeners only. firePlaybackPositionChanged, which feeds player listeners
     * and the crash log, is not involved.
     */
    void fireOnAdSetPlaybackPosition(final long playbackPositionMs){
        if(adsListeners.isEmpty()){
            return;
        }

        if(handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for(AdInterface.Listener listener: adsListeners){
                        listener.onAdPlaybackPositionChanged(playbackPositionMs);
                    }
                }
            });
        }else {
            for(AdInterface.Listener listener: adsListeners){
                listener.onAdPlaybackPositionChanged(playbackPositionMs);
            }
        }
    }

    /**
     * Always posted, like the other player-listener events except error, fatal error, seek, size
     * and seek range.
     */
    void fireOnFullyBuffered() {
        if (playerListeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener l : playerListeners) {
                    l.onFullyBuffered();
                }
            }
        });
    }

    /**
     * Both values are forwarded as a pair. A listener computing a rate divides them itself: 12
     * frames over 2000 ms is 6 per second.
     */
    void fireDroppedFrames(final int droppedFrames, final long elapsedMs) {
        if (videoRendererListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onDroppedFrames(droppedFrames, elapsedMs);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onDroppedFrames(droppedFrames, elapsedMs);
            }
        }

    }

    /**
     * Forwards name, timestamp and duration unchanged. Inline on the handler thread, posted
     * otherwise.
     */
    void fireVideoDecoderInitialized(final String decoderName, final long initializedTimestampMs,
                                     final long initializationDurationMs) {
        if (videoRendererListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

    }

    /**
     * Off-thread calls repost this method itself, so the emptiness check runs again on the handler
     * thread.
     */
    void fireVideoDecoderReleased(@NonNull final String decoderName, final long initializedTimestampMs,
                                  final long initializationDurationMs) {
        if (videoRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(() -> fireVideoDecoderReleased(decoderName, initializedTimestampMs,
                    initializationDurationMs));
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDecoderReleased(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }
    }

    /**
     * The DecoderCounters instance is handed to listeners as is; this method makes no copy.
     */
    void fireVideoEnabled(final DecoderCounters counters) {
        if (videoRendererListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoEnabled(counters);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoEnabled(counters);
            }
        }

    }

    /**
     * Same sharing of the counters instance as fireVideoEnabled.
     */
    void fireVideoDisabled(final DecoderCounters counters) {
        if (videoRendererListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoDisabled(counters);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDisabled(counters);
            }
        }

    }

    /**
     * Typed as Object and forwarded unchanged. No cast or check happens here.
     */
    void fireRenderedFirstFrame(@NonNull final Object object) {
        if (videoRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onRenderedFirstFrame(object);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onRenderedFirstFrame(object);
            }
        }

    }

    /**
     * Forwards the format unchanged to onVideoInputFormatChanged.
     */
    void fireOnVideoInputFormatChanged(final Format format) {
        if (videoRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoInputFormatChanged(format);
                    }
                }
            });
        }else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoInputFormatChanged(format);
            }
        }

    }

    /**
     * The only reader of videoMetadataListeners. mediaFormat may be null. Each off-thread call
     * queues one message on the handler, so frequent calls queue one message each.
     */
    void fireOnVideoFrameAboutToBeRendered(final long presentationTimeUs, final long releaseTimeNs,
                                           @NonNull final Format format, @Nullable final MediaFormat mediaFormat) {
        if (videoMetadataListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(() -> fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format,
                    mediaFormat));
        }else {
            for (VideoMetadataListener l : videoMetadataListeners) {
                l.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat);
            }
        }
    }


    /**
     * Audio counterpart of fireVideoDecoderInitialized, with the same arguments and dispatch.
     */
    void fireAudioDecoderInitialized(final String decoderName, final long initializedTimestampMs,
                                     final long initializationDurationMs) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

    }

    /**
     * Shares the counters instance with listeners, like the video variant.
     */
    void fireAudioDisabled(final DecoderCounters counters) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioDisabled(counters);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioDisabled(counters);
            }
        }

    }

    /**
     * Forwards the format unchanged to onAudioInputFormatChanged.
     */
    void fireOnAudioInputFormatChanged(final Format format) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioInputFormatChanged(format);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioInputFormatChanged(format);
            }
        }
    }

    /**
     * Shares the counters instance with listeners, like fireVideoEnabled.
     */
    void fireAudioEnabled(final DecoderCounters counters) {
        if (audioRendererListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioEnabled(counters);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioEnabled(counters);
            }
        }

    }

    /**
     * All three values are forwarded unchanged. Only bufferSizeMs and elapsedSinceLastFeedMs carry
     * a unit in their names.
     */
    void fireAudioSinkUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }

    }

    /**
     * The four values are forwarded in the same order they arrive.
     */
    void firePositionFramesMismatch(final long audioTimestampPositionFrames, final long audioTimestampSystemTimeUs,
                                    final long systemTimeUs, final long playbackPositionUs) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onPositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs,systemTimeUs,
                                playbackPositionUs);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onPositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs,systemTimeUs,
                        playbackPositionUs);
            }
        }

    }

    /**
     * Same four arguments as firePositionFramesMismatch but calls onSystemTimeUsMismatch. The
     * signatures match, so calling the wrong one compiles and reaches the other callback.
     */
    void fireSystemTimeUsMismatch(final long audioTimestampPositionFrames, final long audioTimestampSystemTimeUs,
                                  final long systemTimeUs, final long playbackPositionUs) {
        if (audioRendererListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs,
                                playbackPositionUs);
                    }
                }
            });
        }else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs,
                        playbackPositionUs);
            }
        }

    }

    /**
     * Forwards the catch-up speed unchanged. Inline on the handler thread, posted otherwise.
     */
    void fireCatchupStarted(final float speed) {
        if (catchupListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupStarted(speed);
                    }
                }
            });
        }else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupStarted(speed);
            }
        }
    }

    /**
     * Carries no data. Same dispatch rule as fireCatchupStarted.
     */
    void fireCatchupEnded() {
        if (catchupListeners.isEmpty()){
            return;
        }
        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupEnded();
                    }
                }
            });
        }else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupEnded();
            }
        }
    }

    /**
     * Forwards the catch-up type unchanged to onCatchupSeek.
     */
    void fireCatchupSeek(@NonNull final CatchupConfiguration.Type type) {
        if (catchupListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupSeek(type);
                    }
                }
            });
        }else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupSeek(type);
            }
        }
    }

    /**
     * type and errorCode are forwarded unchanged, together with the from and to URLs exactly as
     * the caller supplied them.
     */
    void fireOnHttpRedirect(final int type, final int errorCode, @NonNull final URL from,
                            @NonNull final URL to) {
        if (httpListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (HttpListener l : httpListeners) {
                        l.onRedirect(type, errorCode, from, to);
                    }
                }
            });
        } else {
            for (HttpListener l : httpListeners) {
                l.onRedirect(type, errorCode, from, to);
            }
        }
    }

    /**
     * Off-thread calls post a Runnable that calls this method again, so the emptiness check runs
     * twice and delivery happens on the handler thread.
     */
    void fireOnRequestUriChanged(final int requestType, @NonNull final Uri from, @NonNull final Uri to) {
        if (requestModifierListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireOnRequestUriChanged(requestType, from, to);
                }
            });
        }else {
            for (RequestModifier.Listener l : requestModifierListeners) {
                l.onUriChanged(requestType, from, to);
            }
        }
    }

    /**
     * Same repost pattern as fireOnRequestUriChanged. The config travels with both URIs to every
     * listener.
     */
    void fireOnEffectiveUrlChanged(@NonNull final PlayerConfig config, @NonNull final Uri originalUri, @NonNull final Uri effectiveUri) {
        if (effectiveUrlListeners.isEmpty()){
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fireOnEffectiveUrlChanged(config, originalUri, effectiveUri);
                }
            });
        }else {
            for (EffectiveUrlListener l : effectiveUrlListeners) {
                l.onEffectiveUrlChanged(config, originalUri, effectiveUri);
            }
        }
    }

    /**
     * Reports a loss once until a gain. On the handler thread it returns if the flag is set,
     * otherwise sets it and sends an error through fireError, which logs it, may report it to
     * Crashlog and calls onError. With no player listeners it returns at once and leaves the flag
     * unchanged, so a later listener can still receive the loss.
     */
    public void reportConnectivityLost() {
        if (playerListeners.isEmpty()) {
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnectivityLost();
                }
            });
        }else {
            if (connectivityLostReported) {
                return;
            }
            // Set before fireError, so a listener that calls reportConnectivityLost from inside
            // onError returns early instead of reporting again.
            connectivityLostReported = true;
            // The numeric arguments are passed unchanged to the exception constructor, whose class
            // defines their meaning.
            BranovexPlayerException exception = new BranovexPlayerException(1,
                    20, "No Internet connectivity available", null);
            fireError(exception);
        }
    }

    /**
     * Mirror of the loss report. It sends an error only when a loss was reported and not yet
     * cleared, then clears the flag. The sequence lost, gained, gained delivers one loss error and
     * one gained error. A gain with no earlier loss delivers nothing.
     */
    public void reportConnectivityGained() {
        if (playerListeners.isEmpty()) {
            return;
        }

        if (handler.getLooper().getThread() != Thread.currentThread()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnectivityGained();
                }
            });
        }else {
            if (!connectivityLostReported) {
                return;
            }
            // Cleared before fireError for the same reason as the set in reportConnectivityLost: a
            // reentrant call from onError sees the new value.
            connectivityLostReported = false;
            BranovexPlayerException exception = new BranovexPlayerException(0,
                    21, "Connectivity gained", null);
            // Goes through fireError like the loss report, so it is logged and compared against
            // the crash-report threshold too.
            fireError(exception);
        }
    }

    /**
     * Called to reset the state of some of the defaults
     */
    public void reset() {
        // Only clears the connectivity flag, so the next loss is reported even if an earlier loss
        // had no matching gain. Nothing is posted and no list changes.
        connectivityLostReported = false;
    }

    /**
     * Empties the lists named below. The connectivity flag is left as is; reset() is what clears
     * it.
     */
    void clear(){
        playerListeners.clear();
        playbackStateListeners.clear();
        streamingEventListeners.clear();
        timelineListeners.clear();
        drmEventListeners.clear();
        metadataListeners.clear();
        playerControllerListeners.clear();
        adsListeners.clear();
        trackSelectionListeners.clear();
        formatChangeListeners.clear();
        loadControlListeners.clear();
        transferListeners.clear();
        videoRendererListeners.clear();
        videoMetadataListeners.clear();
        audioRendererListeners.clear();
        catchupListeners.clear();
        httpListeners.clear();
        requestModifierListeners.clear();
        effectiveUrlListeners.clear();
        timelineChangedListeners.clear();
        periodChangedListeners.clear();
        eventMessagesListeners.clear();
        customDashEventListeners.clear();
        eventStreamListeners.clear();
        eventStreamListListeners.clear();
    }

    /**
     * Each getter returns a read-only view of the live list, not a copy. Later add and remove
     * calls show through it, and iterating it walks a snapshot of the underlying
     * CopyOnWriteArrayList.
     */
    @NonNull
    List<PlayerListener> getPlayerListeners(){
        return Collections.unmodifiableList(playerListeners);
    }
    @NonNull
    List<PlaybackStateListener> getPlaybackStateListeners(){
        return Collections.unmodifiableList(playbackStateListeners);
    }
    @NonNull
    List<StreamingEventListener> getStreamingEventListeners(){
        return Collections.unmodifiableList(streamingEventListeners);
    }
    @NonNull
    List<TimelineListener> getTimelineListeners(){
        return Collections.unmodifiableList(timelineListeners);
    }
    @NonNull
    List<MetadataListener> getMetadataListeners(){
        return Collections.unmodifiableList(metadataListeners);
    }
    @NonNull
    List<DrmEventListener> getDrmEventListeners(){
        return Collections.unmodifiableList(drmEventListeners);
    }
    @NonNull
    List<EventStreamListener> getEventStreamListeners(){
        return Collections.unmodifiableList(eventStreamListeners);
    }
    @NonNull
    List<EventStreamListListener> getEventStreamListListeners(){
        return Collections.unmodifiableList(eventStreamListListeners);
    }
    @NonNull
    List<PlayerControllerListener> getPlayerControllerListeners(){
        return Collections.unmodifiableList(playerControllerListeners);
    }
    @NonNull
    List<AdInterface.Listener> getAdsListeners(){
        return Collections.unmodifiableList(adsListeners);
    }
    @NonNull
    List<TrackSelectionListener> getTrackSelectionListeners(){
        return Collections.unmodifiableList(trackSelectionListeners);
    }
    @NonNull
    List<FormatChangeListener> getFormatChangeListeners(){
        return Collections.unmodifiableList(formatChangeListeners);
    }
    @NonNull
    List<LoadControlListener> getLoadControlListeners(){
        return Collections.unmodifiableList(loadControlListeners);
    }

    @NonNull
    List<TransferListener> getTransferListeners(){
        return Collections.unmodifiableList(transferListeners);
    }
    @NonNull
    List<VideoRendererListener> getVideoRendererListeners(){
        return Collections.unmodifiableList(videoRendererListeners);
    }
    @NonNull
    List<VideoMetadataListener> getVideoMetadataListeners(){
        return Collections.unmodifiableList(videoMetadataListeners);
    }
    @NonNull
    List<CatchupListener> getCatchupListeners(){
        return Collections.unmodifiableList(catchupListeners);
    }
    @NonNull
    List<HttpListener> getHttpListeners(){
        return Collections.unmodifiableList(httpListeners);
    }
    /**
     * Named differently from its field, but returns requestModifierListeners.
     */
    @NonNull
    List<RequestModifier.Listener> getModifierListeners(){
        return Collections.unmodifiableList(requestModifierListeners);
    }
    @NonNull
    List<EffectiveUrlListener> getEffectiveUrlListeners(){
        return Collections.unmodifiableList(effectiveUrlListeners);
    }
    @NonNull
    List<TimelineChangedListener> getTimelineChangedListeners() {
        return Collections.unmodifiableList(timelineChangedListeners);
    }
    @NonNull
    List<PeriodChangedListener> getPeriodChangedListeners() {
        return Collections.unmodifiableList(periodChangedListeners);
    }
    /**
     * Returns eventMessagesListeners, the list used by fireTimelineEventsChanged.
     */
    @NonNull
    List<EventMessagesListener> getTimelineEventListeners() {
        return Collections.unmodifiableList(eventMessagesListeners);
    }
}
