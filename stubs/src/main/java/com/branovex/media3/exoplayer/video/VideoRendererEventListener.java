/* Stand-in for the media3 fork's VideoRendererEventListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.video;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.VideoSize;
import com.branovex.media3.exoplayer.DecoderCounters;

/** Told about a video renderer's decoder and output; every method does nothing by default. */
public interface VideoRendererEventListener {

    default void onVideoEnabled(DecoderCounters counters) {
    }

    default void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    default void onVideoInputFormatChanged(Format format) {
    }

    default void onDroppedFrames(int count, long elapsedMs) {
    }

    default void onVideoSizeChanged(VideoSize videoSize) {
    }

    default void onRenderedFirstFrame(Object output, long renderTimeMs) {
    }

    default void onVideoDecoderReleased(String decoderName) {
    }

    default void onVideoDisabled(DecoderCounters counters) {
    }

    default void onVideoCodecError(Exception videoCodecError) {
    }

    /** Calls a listener on a handler (does nothing without either). */
    final class EventDispatcher {
        @Nullable private final Handler handler;
        @Nullable private final VideoRendererEventListener listener;

        public EventDispatcher(@Nullable Handler handler, @Nullable VideoRendererEventListener listener) {
            // A non-null listener with a null handler is accepted here and its events are silently
            // dropped, unlike media3, which throws when a listener comes without a handler.
            this.handler = listener != null ? handler : null;
            this.listener = listener;
        }

        private void post(Runnable task) {
            if (handler != null) {
                handler.post(task);
            }
        }

        public void enabled(DecoderCounters counters) {
            post(() -> listener.onVideoEnabled(counters));
        }

        public void decoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            post(() -> listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
        }

        public void inputFormatChanged(Format format) {
            post(() -> listener.onVideoInputFormatChanged(format));
        }

        public void droppedFrames(int droppedFrameCount, long elapsedMs) {
            post(() -> listener.onDroppedFrames(droppedFrameCount, elapsedMs));
        }

        public void videoSizeChanged(VideoSize videoSize) {
            post(() -> listener.onVideoSizeChanged(videoSize));
        }

        public void renderedFirstFrame(Object output) {
            long renderTimeMs = SystemClock.elapsedRealtime();
            post(() -> listener.onRenderedFirstFrame(output, renderTimeMs));
        }

        public void decoderReleased(String decoderName) {
            post(() -> listener.onVideoDecoderReleased(decoderName));
        }

        public void disabled(DecoderCounters counters) {
            post(() -> listener.onVideoDisabled(counters));
        }
    }
}
