/* Stand-in for the media3 fork's CompositeMediaSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Timeline;
import com.branovex.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A source made of child sources, each known by an id of type T. Child timelines arrive in
 * onChildSourceInfoRefreshed; child load events are passed on to this source's listeners.
 */
public abstract class CompositeMediaSource<T> extends BaseMediaSource {

    private static final class Child {
        final MediaSource source;
        final MediaSourceCaller caller;
        final MediaSourceEventListener forwarder;

        Child(MediaSource source, MediaSourceCaller caller, MediaSourceEventListener forwarder) {
            this.source = source;
            this.caller = caller;
            this.forwarder = forwarder;
        }
    }

    private final HashMap<T, Child> children = new HashMap<>();
    @Nullable private TransferListener mediaTransferListener;

    protected CompositeMediaSource() {
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        this.mediaTransferListener = mediaTransferListener;
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        for (Child child : children.values()) {
            child.source.maybeThrowSourceInfoRefreshError();
        }
    }

    @Override
    protected void enableInternal() {
        for (Child child : children.values()) {
            child.source.enable(child.caller);
        }
    }

    @Override
    protected void disableInternal() {
        for (Child child : children.values()) {
            child.source.disable(child.caller);
        }
    }

    @Override
    protected void releaseSourceInternal() {
        for (Child child : children.values()) {
            child.source.releaseSource(child.caller);
            child.source.removeEventListener(child.forwarder);
        }
        children.clear();
    }

    /** Fork addition: whether ads may be inserted into this source while it plays. */
    public boolean mayInsertAsyncAds() {
        return false;
    }

    protected abstract void onChildSourceInfoRefreshed(@Nullable T childSourceId, MediaSource mediaSource, Timeline newTimeline);

    /** The window index of a child's window in this source's timeline (the same by default). */
    protected int getWindowIndexForChildWindowIndex(@Nullable T childSourceId, int windowIndex) {
        return windowIndex;
    }

    protected final void prepareChildSource(@Nullable T id, MediaSource mediaSource) {
        if (children.containsKey(id)) {
            // An id that is already present throws IllegalStateException here, whereas media3's
            // CompositeMediaSource fails its argument check with IllegalArgumentException.
            throw new IllegalStateException("Child already prepared: " + id);
        }
        MediaSourceCaller caller = (source, timeline) -> onChildSourceInfoRefreshed(id, source, timeline);
        MediaSourceEventListener forwarder = new ForwardingListener(id);
        children.put(id, new Child(mediaSource, caller, forwarder));
        Handler handler = getSourceHandler();
        mediaSource.addEventListener(handler != null ? handler : new Handler(Looper.getMainLooper()), forwarder);
        mediaSource.prepareSource(caller, mediaTransferListener, getPlayerId());
        if (!isEnabled()) {
            mediaSource.disable(caller);
        }
    }

    protected final void enableChildSource(@Nullable T id) {
        Child child = children.get(id);
        // An id with no prepared child is silently ignored here, and likewise in
        // disableChildSource and releaseChildSource; media3 requires the id to be known and throws
        // NullPointerException otherwise.
        if (child != null) {
            child.source.enable(child.caller);
        }
    }

    protected final void disableChildSource(@Nullable T id) {
        Child child = children.get(id);
        if (child != null) {
            child.source.disable(child.caller);
        }
    }

    protected final void releaseChildSource(@Nullable T id) {
        Child child = children.remove(id);
        if (child != null) {
            child.source.releaseSource(child.caller);
            child.source.removeEventListener(child.forwarder);
        }
    }

    protected final boolean isChildPrepared(@Nullable T id) {
        return children.containsKey(id);
    }

    protected final Map<T, MediaSource> getChildSources() {
        HashMap<T, MediaSource> map = new HashMap<>();
        for (Map.Entry<T, Child> e : children.entrySet()) {
            map.put(e.getKey(), e.getValue().source);
        }
        return map;
    }

    private final class ForwardingListener implements MediaSourceEventListener {
        @Nullable private final T id;

        ForwardingListener(@Nullable T id) {
            this.id = id;
        }

        private MediaSourceEventListener.EventDispatcher out(int windowIndex, @Nullable MediaSource.MediaPeriodId periodId) {
            // The child's period id and load data pass through unchanged, whereas media3 maps them
            // with getMediaPeriodIdForChildMediaPeriodId and getMediaTimeForChildMediaTime and
            // drops the event when the mapped period id is null; DRM events are not forwarded here
            // at all.
            return createEventDispatcher(getWindowIndexForChildWindowIndex(id, windowIndex), periodId);
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data) {
            out(windowIndex, id).loadStarted(info, data);
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data) {
            out(windowIndex, id).loadCompleted(info, data);
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId id, LoadEventInfo info, MediaLoadData data) {
            out(windowIndex, id).loadCanceled(info, data);
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId id, LoadEventInfo info,
                MediaLoadData data, IOException error, boolean wasCanceled) {
            out(windowIndex, id).loadError(info, data, error, wasCanceled);
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId id, MediaLoadData data) {
            out(windowIndex, id).upstreamDiscarded(data);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId id, MediaLoadData data) {
            out(windowIndex, id).downstreamFormatChanged(data);
        }
    }
}
