/* Stand-in for the media3 fork's BandwidthMeter (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.branovex.media3.datasource.TransferListener;

import java.util.concurrent.CopyOnWriteArrayList;

/** Estimates the bandwidth from the transfers it is told about. */
public interface BandwidthMeter {

    /** Told about bandwidth samples. */
    interface EventListener {

        void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate);

        /** Delivers samples to listeners, each on its handler. */
        final class EventDispatcher {

            private static final class Entry {
                final Handler handler;
                final EventListener listener;

                Entry(Handler handler, EventListener listener) {
                    this.handler = handler;
                    this.listener = listener;
                }
            }

            private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

            public void addListener(Handler eventHandler, EventListener eventListener) {
                removeListener(eventListener);
                entries.add(new Entry(eventHandler, eventListener));
            }

            public void removeListener(EventListener eventListener) {
                for (Entry entry : entries) {
                    if (entry.listener == eventListener) {
                        entries.remove(entry);
                    }
                }
            }

            public void bandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {
                for (Entry entry : entries) {
                    entry.handler.post(() -> entry.listener.onBandwidthSample(elapsedMs, bytesTransferred, bitrateEstimate));
                }
            }
        }
    }

    /** The estimate in bits per second. */
    long getBitrateEstimate();

    /** The listener to attach to data sources, or null. */
    @Nullable
    TransferListener getTransferListener();

    void addEventListener(Handler eventHandler, EventListener eventListener);

    void removeEventListener(EventListener eventListener);

    default long getTimeToFirstByteEstimateUs() {
        return com.branovex.media3.common.C.TIME_UNSET;
    }

    default void resetEstimation() {
    }
}
