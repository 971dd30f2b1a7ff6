/* Stand-in for the media3 fork's MediaSourceEventListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import android.os.Handler;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/** Told about the loads of a media source (manifests, segments); every method does nothing by default. */
public interface MediaSourceEventListener {

    default void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    default void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
    }

    default void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
    }

    /** Delivers events to listeners, each on its own handler. */
    final class EventDispatcher {

        private static final class Entry {
            final Handler handler;
            final MediaSourceEventListener listener;

            Entry(Handler handler, MediaSourceEventListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }

        public final int windowIndex;
        @Nullable public final MediaSource.MediaPeriodId mediaPeriodId;
        private final CopyOnWriteArrayList<Entry> entries;

        public EventDispatcher() {
            this(new CopyOnWriteArrayList<>(), 0, null);
        }

        private EventDispatcher(CopyOnWriteArrayList<Entry> entries, int windowIndex,
                @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            this.entries = entries;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
        }

        /** A dispatcher sharing the listeners, for another window or period. */
        public EventDispatcher withParameters(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
            return new EventDispatcher(entries, windowIndex, mediaPeriodId);
        }

        public void addEventListener(Handler handler, MediaSourceEventListener listener) {
            entries.add(new Entry(handler, listener));
        }

        public void removeEventListener(MediaSourceEventListener listener) {
            for (Entry entry : entries) {
                if (entry.listener == listener) {
                    entries.remove(entry);
                }
            }
        }

        /**
         * Each dispatch method in this stub always posts the listener call to that listener's
         * handler, even when called on that handler's thread; the media3 dispatcher runs the call
         * at once in that case and only posts otherwise.
         */
        public void loadStarted(LoadEventInfo info, MediaLoadData data) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onLoadStarted(windowIndex, mediaPeriodId, info, data));
            }
        }

        public void loadCompleted(LoadEventInfo info, MediaLoadData data) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onLoadCompleted(windowIndex, mediaPeriodId, info, data));
            }
        }

        public void loadCanceled(LoadEventInfo info, MediaLoadData data) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onLoadCanceled(windowIndex, mediaPeriodId, info, data));
            }
        }

        public void loadError(LoadEventInfo info, MediaLoadData data, IOException error, boolean wasCanceled) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onLoadError(windowIndex, mediaPeriodId, info, data, error, wasCanceled));
            }
        }

        public void upstreamDiscarded(MediaLoadData data) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onUpstreamDiscarded(windowIndex, mediaPeriodId, data));
            }
        }

        public void downstreamFormatChanged(MediaLoadData data) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, data));
            }
        }
    }
}
