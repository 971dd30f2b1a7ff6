/*
 * Holds back transfer callbacks so a rate-limiting data source can report them when it chooses.
 * Start, byte and end callbacks are only queued, with onTransferStart also stamping openTimeMs as
 * the start of the rate window, while onTransferInitializing is forwarded at once. Each fire
 * method replays its queued events in arrival order to the delegate and then to every added
 * listener, and empties that queue. prepareDelayedChunkEvents swaps the queued byte events for one
 * remembered event, whose source and spec fireDelayedChunkEvent reuses to report each delayed
 * chunk's byte count.
 */
package com.branovex.sdk.debug;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.common.util.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class RateLimitTransferListener implements TransferListener {

    /**
     * Events wait here in arrival order until the matching fire method replays and clears them.
     */
    private final List<TransferStart> startEvents = new ArrayList<>();
    private final List<TransferEnd> endEvents = new ArrayList<>();
    private final List<TransferBytes> bytesEvents = new ArrayList<>();
    /**
     * Copy-on-write, so addTransferListener can run while a fire method iterates without a
     * ConcurrentModificationException; each loop sees the listeners present when it started.
     */
    private final CopyOnWriteArrayList<TransferListener> listeners = new CopyOnWriteArrayList<>();
    private final TransferListener delegate;
    private final Clock clock;
    /**
     * Start of the current rate window, read by RateLimitingHttpDataSource; set at each transfer
     * start and again whenever that source restarts its window.
     */
    long openTimeMs;

    /**
     * Last byte event captured by prepareDelayedChunkEvents; null until the first such call with a
     * non-empty queue, then reused by every later delayed chunk until replaced.
     */
    private TransferBytes delayChunksEvent;



    RateLimitTransferListener(TransferListener delegate) {
        this.delegate = delegate;
        this.clock = Clock.DEFAULT;
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (delegate != null) {
            delegate.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // The window starts when the transfer starts, although the start event itself is reported
        // later by fireStartEvents.
        openTimeMs = clock.elapsedRealtime();
        startEvents.add(new TransferStart(source, dataSpec, isNetwork));
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        bytesEvents.add(new TransferBytes(source, dataSpec, bytesTransferred, isNetwork));
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        endEvents.add(new TransferEnd(source, dataSpec, isNetwork));
    }

    void fireStartEvents() {
        // Without a delegate nothing is replayed and the queue is left as it is.
        if (delegate == null) {
            return;
        }

        // Per event, the delegate is called before the added listeners, so every receiver sees the
        // events in the same order.
        for (TransferStart startEvent : startEvents) {
            delegate.onTransferStart(startEvent.source, startEvent.dataSpec, startEvent.isNetwork);
            for (TransferListener listener : listeners) {
                listener.onTransferStart(startEvent.source, startEvent.dataSpec, startEvent.isNetwork);
            }
        }
        startEvents.clear();
    }

    void fireBytesEvents() {
        if (delegate == null) {
            return;
        }

        for (TransferBytes bytesEvent : bytesEvents) {
            delegate.onBytesTransferred(bytesEvent.source, bytesEvent.dataSpec, bytesEvent.isNetwork, bytesEvent.bytesTransferred);
            for (TransferListener listener : listeners) {
                listener.onBytesTransferred(bytesEvent.source, bytesEvent.dataSpec, bytesEvent.isNetwork, bytesEvent.bytesTransferred);
            }
        }
        bytesEvents.clear();
    }

    void fireDelayedChunkEvent(int bytes) {
        // Nothing is reported until an event has been captured; bytes is the size of one delayed
        // chunk, not the count in the captured event.
        if (delegate == null || delayChunksEvent == null) {
            return;
        }
        delegate.onBytesTransferred(delayChunksEvent.source, delayChunksEvent.dataSpec, delayChunksEvent.isNetwork, bytes);
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(delayChunksEvent.source, delayChunksEvent.dataSpec, delayChunksEvent.isNetwork, bytes);
        }
    }

    void fireEndEvents() {
        if (delegate == null) {
            return;
        }

        for (TransferEnd endEvent : endEvents) {
            delegate.onTransferEnd(endEvent.source, endEvent.dataSpec, endEvent.isNetwork);
            for (TransferListener listener : listeners) {
                listener.onTransferEnd(endEvent.source, endEvent.dataSpec, endEvent.isNetwork);
            }
        }
        endEvents.clear();
    }

    void prepareDelayedChunkEvents() {
        // The queued byte events are dropped without being fired, and only the last one is kept as
        // the template for chunk reports; an empty queue keeps the earlier template.
        if (bytesEvents.size() > 0) {
            delayChunksEvent = bytesEvents.get(bytesEvents.size() - 1);
        }
        bytesEvents.clear();
    }

    void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    /**
     * Snapshot of one callback's arguments, held until the matching fire method replays it.
     */
    class TransferStart {
        DataSource source;
        DataSpec dataSpec;
        boolean isNetwork;

        TransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            this.source = source;
            this.dataSpec = dataSpec;
            this.isNetwork = isNetwork;
        }
    }

    class TransferEnd {
        private final DataSource source;
        private final DataSpec dataSpec;
        private final boolean isNetwork;

        TransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            this.source = source;
            this.dataSpec = dataSpec;
            this.isNetwork = isNetwork;
        }
    }

    class TransferBytes {
        private final DataSource source;
        private final DataSpec dataSpec;
        private final int bytesTransferred;
        private final boolean isNetwork;

        TransferBytes(DataSource source, DataSpec dataSpec, int bytesTransferred, boolean isNetwork) {
            this.source = source;
            this.dataSpec = dataSpec;
            this.bytesTransferred = bytesTransferred;
            this.isNetwork = isNetwork;
        }
    }
}
