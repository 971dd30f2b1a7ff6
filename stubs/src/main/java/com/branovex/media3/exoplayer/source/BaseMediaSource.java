/* Stand-in for the media3 fork's BaseMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.analytics.PlayerId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Common part of sources: keeps the callers, the published timeline and the event listeners.
 * Subclasses implement prepareSourceInternal/releaseSourceInternal and call refreshSourceInfo on
 * the source thread (the thread that prepared the source) when their timeline is known.
 */
public abstract class BaseMediaSource implements MediaSource {

    private final List<MediaSourceCaller> callers = new ArrayList<>();
    private final HashSet<MediaSourceCaller> enabledCallers = new HashSet<>();
    private final MediaSourceEventListener.EventDispatcher eventDispatcher = new MediaSourceEventListener.EventDispatcher();
    @Nullable private Handler sourceHandler;
    @Nullable private Timeline timeline;
    private PlayerId playerId = PlayerId.UNSET;

    protected abstract void prepareSourceInternal(@Nullable TransferListener mediaTransferListener);

    protected void enableInternal() {
    }

    protected void disableInternal() {
    }

    protected abstract void releaseSourceInternal();

    /** Publishes a new timeline to every caller. */
    protected final void refreshSourceInfo(Timeline timeline) {
        this.timeline = timeline;
        for (MediaSourceCaller caller : new ArrayList<>(callers)) {
            caller.onSourceInfoRefreshed(this, timeline);
        }
    }

    /** The last published timeline, or null. */
    @Nullable
    protected final Timeline getTimeline() {
        return timeline;
    }

    protected final boolean isEnabled() {
        return !enabledCallers.isEmpty();
    }

    protected final boolean isPrepared() {
        return !callers.isEmpty();
    }

    protected final PlayerId getPlayerId() {
        return playerId;
    }

    /** Runs the task on the thread that prepared the source (stand-in helper for loaders). */
    protected final void runOnSourceThread(Runnable task) {
        Handler handler = sourceHandler;
        if (handler == null) {
            return;
        }
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /** The handler of the thread that prepared the source, or null before preparation. */
    @Nullable
    protected final Handler getSourceHandler() {
        return sourceHandler;
    }

    protected final com.branovex.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher createDrmEventDispatcher(
            @Nullable MediaPeriodId mediaPeriodId) {
        // Unlike media3, which returns a dispatcher carrying the DRM listeners added to the
        // source, this stub returns a new dispatcher with no listeners, and it ignores
        // mediaPeriodId.
        return new com.branovex.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher();
    }

    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(@Nullable MediaPeriodId mediaPeriodId) {
        return eventDispatcher.withParameters(0, mediaPeriodId);
    }

    protected final MediaSourceEventListener.EventDispatcher createEventDispatcher(int windowIndex,
            @Nullable MediaPeriodId mediaPeriodId) {
        return eventDispatcher.withParameters(windowIndex, mediaPeriodId);
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventDispatcher.addEventListener(handler, eventListener);
    }

    @Override
    public final void removeEventListener(MediaSourceEventListener eventListener) {
        eventDispatcher.removeEventListener(eventListener);
    }

    @Override
    public final void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener,
            PlayerId playerId) {
        this.playerId = playerId;
        if (callers.isEmpty()) {
            Looper looper = Looper.myLooper();
            // Media3 keeps the calling thread's looper and checks that later preparations use the
            // same one; this stub falls back to the main looper and does no such check.
            sourceHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
            callers.add(caller);
            enabledCallers.add(caller);
            // Media3 does not call enableInternal on the first preparation, and it enables a later
            // caller only when a timeline exists; this stub does both.
            enableInternal();
            prepareSourceInternal(mediaTransferListener);
        } else {
            callers.add(caller);
            enable(caller);
            if (timeline != null) {
                caller.onSourceInfoRefreshed(this, timeline);
            }
        }
    }

    @Override
    public final void enable(MediaSourceCaller caller) {
        boolean wasDisabled = enabledCallers.isEmpty();
        enabledCallers.add(caller);
        if (wasDisabled) {
            enableInternal();
        }
    }

    @Override
    public final void disable(MediaSourceCaller caller) {
        boolean wasEnabled = !enabledCallers.isEmpty();
        enabledCallers.remove(caller);
        if (wasEnabled && enabledCallers.isEmpty()) {
            disableInternal();
        }
    }

    @Override
    public final void releaseSource(MediaSourceCaller caller) {
        if (!callers.remove(caller)) {
            return;
        }
        if (callers.isEmpty()) {
            if (!enabledCallers.isEmpty()) {
                enabledCallers.clear();
                // Media3 clears the enabled callers on the last release without calling
                // disableInternal; this stub calls it.
                disableInternal();
            }
            releaseSourceInternal();
            timeline = null;
            sourceHandler = null;
            playerId = PlayerId.UNSET;
        } else {
            disable(caller);
        }
    }
}
