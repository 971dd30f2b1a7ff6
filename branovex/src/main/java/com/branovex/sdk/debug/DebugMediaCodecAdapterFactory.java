/*
 * Wraps each MediaCodecAdapter made by a delegate factory so that rendered frames can be observed
 * without changing decoding. Every other call passes straight to the wrapped adapter.
 * dequeueOutputBufferIndex records each output buffer index with its presentation time. Below API
 * 23, a rendering releaseOutputBuffer then looks that time up and reports it to the factory's
 * listener and to any listener registered on the adapter. On API 23 and above, the wrapped
 * adapter's own rendered-frame callback is forwarded to both listeners instead.
 */
package com.branovex.sdk.debug;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.SparseLongArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.annotation.RequiresApi;

import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.decoder.CryptoInfo;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@OptIn(markerClass = UnstableApi.class)
public final class DebugMediaCodecAdapterFactory implements MediaCodecAdapter.Factory {
    @NonNull
    private final MediaCodecAdapter.Factory delegate;
    /**
     * Read once per createAdapter call and handed to the new adapter, so changing it later does
     * not affect adapters already created.
     */
    @Nullable
    private OnFrameRenderedListener onFrameRenderedListener;

    public DebugMediaCodecAdapterFactory(@NonNull MediaCodecAdapter.Factory delegate) {
        this.delegate = delegate;
    }

    public void setOnFrameRenderedListener(@Nullable OnFrameRenderedListener listener) {
        this.onFrameRenderedListener = listener;
    }

    @NonNull
    @Override
    public MediaCodecAdapter createAdapter(@NonNull MediaCodecAdapter.Configuration configuration) throws IOException {
        return new DebugMediaCodecAdapter(
                this.delegate.createAdapter(configuration),
                this.onFrameRenderedListener);
    }

    @NonNull
    public MediaCodecAdapter.Factory getDelegate() {
        return delegate;
    }

    /**
     * Receives the reporting adapter, the frame's presentation time in microseconds and a release
     * time in nanoseconds.
     */
    public interface OnFrameRenderedListener {
        void onFrameRendered(@NonNull MediaCodecAdapter codec, long presentationTimeUs, long releaseTimeNs);
    }

    /**
     * Adapter that keeps a buffer-index-to-timestamp map and a small history of timestamps
     * reported by the wrapped adapter's callback.
     */
    private static class DebugMediaCodecAdapter implements MediaCodecAdapter {
        @NonNull
        private final MediaCodecAdapter delegate;

        // Maps dequeued output buffer indices to their presentation timestamps.
        @NonNull
        private final SparseLongArray outputBufferPtsUs = new SparseLongArray();

        // Short memory of pts values already reported rendered by the platform callback,
        // used to drop duplicate notifications.
        @NonNull
        private final ArrayDeque<Long> recentRenderedPtsUs = new ArrayDeque<>();

        /**
         * The history keeps only the last 8 callback timestamps. After a ninth callback, the
         * oldest is evicted and can no longer suppress a release-path report.
         */
        private static final int RECENT_RENDERED_PTS_CAPACITY = 8;

        @Nullable
        private final DebugMediaCodecAdapterFactory.OnFrameRenderedListener internalOnFrameRenderedListener;

        /**
         * Set through setOnFrameRenderedListener and kept here, never passed to the wrapped
         * adapter, which keeps the internal callback installed by the constructor.
         */
        @Nullable
        private MediaCodecAdapter.OnFrameRenderedListener externalOnFrameRenderedListener;

        @Nullable
        private Handler externalHandler;

        DebugMediaCodecAdapter(@NonNull MediaCodecAdapter delegate, @Nullable DebugMediaCodecAdapterFactory.OnFrameRenderedListener onFrameRenderedListener) {
            this.delegate = delegate;
            this.internalOnFrameRenderedListener = onFrameRenderedListener;
            // The wrapped adapter's rendered-frame callback is only installed from API 23,
            // matching the RequiresApi(23) on setOnFrameRenderedListener. A null handler is passed
            // with it.
            if (Util.SDK_INT >= 23) {
                this.delegate.setOnFrameRenderedListener(
                        new MediaCodecAdapter.OnFrameRenderedListener() {
                            @Override
                            public void onFrameRendered(@NonNull MediaCodecAdapter codec, long presentationTimeUs, long releaseTimeNs) {
                                // Recorded before any listener runs, so a release-path report for
                                // this timestamp that comes afterwards is seen as a duplicate.
                                recordRenderedPts(presentationTimeUs);
                                if (onFrameRenderedListener != null) {
                                    onFrameRenderedListener.onFrameRendered(codec, presentationTimeUs, releaseTimeNs);
                                }
                                // The fields are copied into locals so that the posted Runnable
                                // uses the listener and handler seen when the callback fired, even
                                // if they are replaced before it runs.
                                final MediaCodecAdapter.OnFrameRenderedListener externalListener = externalOnFrameRenderedListener;
                                final Handler externalHandler = DebugMediaCodecAdapter.this.externalHandler;
                                if (externalListener != null) {
                                    // With a handler, delivery is posted to its thread; without
                                    // one, the listener runs on the calling thread.
                                    if (externalHandler != null) {
                                        externalHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                externalListener.onFrameRendered(codec, presentationTimeUs, releaseTimeNs);
                                            }
                                        });
                                    } else {
                                        externalListener.onFrameRendered(codec, presentationTimeUs, releaseTimeNs);
                                    }
                                }
                            }
                        },
                        null);
            }
        }

        @Override
        public int dequeueInputBufferIndex() {
            return this.delegate.dequeueInputBufferIndex();
        }

        @Override
        public int dequeueOutputBufferIndex(@NonNull MediaCodec.BufferInfo bufferInfo) {
            final int index = this.delegate.dequeueOutputBufferIndex(bufferInfo);
            // Negative results are status codes rather than buffer indices, so they are not
            // recorded.
            if (index >= 0) {
                // If an index is dequeued again, the newer timestamp overwrites the old entry.
                this.outputBufferPtsUs.put(index, bufferInfo.presentationTimeUs);
            }
            return index;
        }

        @NonNull
        @Override
        public MediaFormat getOutputFormat() {
            return this.delegate.getOutputFormat();
        }

        @Nullable
        @Override
        public ByteBuffer getInputBuffer(int index) {
            return this.delegate.getInputBuffer(index);
        }

        @Nullable
        @Override
        public ByteBuffer getOutputBuffer(int index) {
            return this.delegate.getOutputBuffer(index);
        }

        @Override
        public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            this.delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }

        @Override
        public void queueSecureInputBuffer(int index, int offset, @NonNull CryptoInfo info, long presentationTimeUs, int flags) {
            this.delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
        }

        @Override
        public void releaseOutputBuffer(int index, boolean render) {
            // A release without rendering leaves the index mapped until the index is dequeued
            // again or the map is cleared.
            if (render) {
                // The report uses the current monotonic time as the release time. It is sent
                // before the buffer is handed back to the wrapped adapter.
                maybeNotifyFrameRendered(index, System.nanoTime());
            }
            this.delegate.releaseOutputBuffer(index, render);
        }

        @RequiresApi(21)
        @Override
        public void releaseOutputBuffer(int index, long renderTimeStampNs) {
            // A timestamped release always renders, so the caller's timestamp is reported as the
            // release time.
            maybeNotifyFrameRendered(index, renderTimeStampNs);
            this.delegate.releaseOutputBuffer(index, renderTimeStampNs);
        }

        @Override
        public void flush() {
            // Buffer indices from before the flush no longer apply, so their timestamps are
            // discarded. The rendered-timestamp history is kept.
            this.outputBufferPtsUs.clear();
            this.delegate.flush();
        }

        @Override
        public void release() {
            this.outputBufferPtsUs.clear();
            this.delegate.release();
        }

        @RequiresApi(23)
        @Override
        public void setOnFrameRenderedListener(@Nullable MediaCodecAdapter.OnFrameRenderedListener listener, @Nullable Handler handler) {
            // Either value may be null. A null listener stops both the callback path and the
            // release path from notifying externally.
            this.externalOnFrameRenderedListener = listener;
            this.externalHandler = handler;
        }

        @RequiresApi(23)
        @Override
        public void setOutputSurface(@Nullable Surface surface) {
            this.delegate.setOutputSurface(surface);
        }

        @RequiresApi(19)
        @Override
        public void setParameters(@NonNull Bundle params) {
            this.delegate.setParameters(params);
        }

        @Override
        public void setVideoScalingMode(int scalingMode) {
            this.delegate.setVideoScalingMode(scalingMode);
        }

        @Override
        public boolean needsReconfiguration() {
            return this.delegate.needsReconfiguration();
        }

        @RequiresApi(26)
        @NonNull
        @Override
        public PersistableBundle getMetrics() {
            return this.delegate.getMetrics();
        }

        /**
         * Looks up the timestamp recorded for the released index, drops it if the wrapped
         * adapter's callback is installed (API 23 and above) or already reported it, and otherwise
         * notifies the internal listener directly and the external listener with or without its
         * handler.
         */
        private void maybeNotifyFrameRendered(int index, long releaseTimeNs) {
            final int ptsIndex = this.outputBufferPtsUs.indexOfKey(index);
            if (ptsIndex < 0) {
                // No pts mapping for this buffer, so nothing is reported.
                return;
            }
            final long presentationTimeUs = this.outputBufferPtsUs.valueAt(ptsIndex);
            // The entry is removed before the duplicate check, so each dequeued buffer is reported
            // at most once even when the report is dropped.
            this.outputBufferPtsUs.removeAt(ptsIndex);
            // Example: the callback reported 40000 µs, then a buffer with pts 40000 is released
            // for rendering. It is found in the history and nothing is sent.
            // From API 23 the wrapped adapter's callback reports rendered frames after this
            // release, so the release path must not report them as well.
            if (Util.SDK_INT >= 23 || wasRecentlyRendered(presentationTimeUs)) {
                // A frame with this pts is or will be reported rendered; drop the duplicate.
                return;
            }
            if (this.internalOnFrameRenderedListener != null) {
                this.internalOnFrameRenderedListener.onFrameRendered(this, presentationTimeUs, releaseTimeNs);
            }
            final MediaCodecAdapter.OnFrameRenderedListener listener = this.externalOnFrameRenderedListener;
            final Handler handler = this.externalHandler;
            if (listener != null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFrameRendered(DebugMediaCodecAdapter.this, presentationTimeUs, releaseTimeNs);
                        }
                    });
                } else {
                    listener.onFrameRendered(DebugMediaCodecAdapter.this, presentationTimeUs, releaseTimeNs);
                }
            }
        }

        /**
         * Appends to the tail and trims from the head, so the deque holds at most
         * RECENT_RENDERED_PTS_CAPACITY timestamps, oldest first.
         */
        private void recordRenderedPts(long presentationTimeUs) {
            this.recentRenderedPtsUs.addLast(presentationTimeUs);
            while (this.recentRenderedPtsUs.size() > RECENT_RENDERED_PTS_CAPACITY) {
                this.recentRenderedPtsUs.removeFirst();
            }
        }

        /**
         * Linear scan over at most 8 entries. Only the callback path adds entries, so release-path
         * reports never suppress one another.
         */
        private boolean wasRecentlyRendered(long presentationTimeUs) {
            for (Long pts : this.recentRenderedPtsUs) {
                // The boxed value is unboxed for a numeric comparison; the null check avoids an
                // unboxing exception.
                if (pts != null && pts == presentationTimeUs) {
                    return true;
                }
            }
            return false;
        }
    }
}
