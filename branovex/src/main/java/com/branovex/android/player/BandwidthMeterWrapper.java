/*
 * Gives the player one fixed BandwidthMeter whose real estimator can be swapped at runtime.
 * Bitrate queries and resets go to the current delegate, returning 0 or doing nothing when none is
 * set. Transfer callbacks are forwarded to the delegate's own TransferListener. Bandwidth samples
 * from the delegate are re-sent through this object's dispatcher, so listeners added here outlive
 * a delegate change. A set of started sources gates byte and end callbacks, so a transfer begun
 * before a swap is never reported to the new delegate. setDelegate and the transfer callbacks lock
 * this object, while the read paths rely on the volatile field.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.utils.Disposable;

import java.util.HashSet;
import java.util.Set;

public class BandwidthMeterWrapper implements BandwidthMeter, TransferListener {


    @NonNull
    private final BandwidthMeter.EventListener.EventDispatcher eventDispatcher;
    /**
     * Registered on each delegate so its samples reach listeners added through addEventListener.
     * The same instance is removed when the delegate is replaced.
     */
    private final BandwidthMeter.EventListener delegateListener = new EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            eventDispatcher.bandwidthSample(elapsedMs, bytes, bitrate);
        }
    };
    @Nullable
    private volatile BandwidthMeter delegate;

    /**
     * Holds the sources whose onTransferStart reached the current delegate. Only touched while
     * holding this object's lock.
     */
    @NonNull
    private final Set<DataSource> startedDataSources;
    private final Handler eventHandler;
    /**
     * Off by default; when on, each forwarded transfer callback is logged at debug level.
     */
    private boolean logTransferInfo;

    private static final String TAG = "BandwidthMeterWrapper";

    BandwidthMeterWrapper(Handler handler) {
        eventHandler = handler;
        eventDispatcher = new BandwidthMeter.EventListener.EventDispatcher();
        startedDataSources = new HashSet<>();
        logTransferInfo = false;
    }

    @Override
    public long getBitrateEstimate() {
        // The field is read into a local once, so a concurrent setDelegate cannot make the null
        // check and the call see different delegates.
        final BandwidthMeter bandwidthMeter = this.delegate;
        if (bandwidthMeter != null) {
            return bandwidthMeter.getBitrateEstimate();
        }

        return 0;
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        // Always returns the wrapper itself, so data sources report here and the wrapper decides
        // what reaches the delegate.
        return this;
    }

    /**
     * The old delegate loses the relay listener and, if it is Disposable, is disposed. The new one
     * is given keep() before the relay is attached with the handler from construction. Passing
     * null leaves no delegate, so estimates read 0 until another one is set.
     */
    public synchronized void setDelegate(@Nullable BandwidthMeter delegate) {
        if (this.delegate != null) {
            this.delegate.removeEventListener(delegateListener);
            if (this.delegate instanceof Disposable) {
                ((Disposable) this.delegate).dispose();
            }
        }

        // Reset all previously started data sources.
        startedDataSources.clear();

        // Because the set was cleared, transfers still in flight are ignored until they start
        // again, so the new delegate never sees bytes without a start.
        this.delegate = delegate;

        if (this.delegate != null) {
            if (this.delegate instanceof Disposable) {
                ((Disposable) this.delegate).keep();
            }
            this.delegate.addEventListener(eventHandler, delegateListener);
        }
    }

    @Nullable
    public BandwidthMeter getDelegate() {
        return delegate;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    // TransferListener
    @Override
    public synchronized void onTransferInitializing(DataSource src, DataSpec spec, boolean isNetwork) {
        if (this.delegate != null) {
            TransferListener transferListener = this.delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferInitializing: src=" + src + ", dataSpec=" + spec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferInitializing(src, spec, isNetwork);
            }
        }
    }

    @Override
    public synchronized void onTransferStart(DataSource src, DataSpec spec, boolean isNetwork) {
        if (this.delegate != null) {
            TransferListener transferListener = this.delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferStart: src=" + src + ", dataSpec=" + spec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferStart(src, spec, isNetwork);
                // The source is recorded only when a delegate listener received the start; with no
                // delegate, later bytes and the end for this source are dropped.
                startedDataSources.add(src);
            }
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource src, DataSpec spec, boolean isNetwork, int bytesTx) {
        // Drops callbacks for sources not started under the current delegate, for example when
        // setDelegate cleared the set mid-transfer.
        if (!startedDataSources.contains(src)) {
            return;
        }

        if (this.delegate != null) {
            TransferListener transferListener = this.delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onBytesTransferred: src=" + src + ", dataSpec=" + spec + ", isNetwork=" + isNetwork + ", bytesTx=" + bytesTx);
                }

                transferListener.onBytesTransferred(src, spec, isNetwork, bytesTx);
            }
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource src, DataSpec spec, boolean isNetwork) {
        if (!startedDataSources.contains(src)) {
            return;
        }

        if (this.delegate != null) {
            TransferListener transferListener = this.delegate.getTransferListener();
            if (transferListener != null) {
                if (logTransferInfo) {
                    Log.d(TAG, "onTransferEnd: src=" + src + ", dataSpec=" + spec + ", isNetwork=" + isNetwork);
                }
                transferListener.onTransferEnd(src, spec, isNetwork);
                // Removal happens only on the forwarding path, after the end has reached the
                // delegate.
                startedDataSources.remove(src);
            }
        }
    }

    public void logTransferInfo(boolean logTransferInfo) {
        this.logTransferInfo = logTransferInfo;
    }

    @Override
    public void resetEstimation() {
        // Same local-copy read as getBitrateEstimate; with no delegate, the call does nothing.
        final BandwidthMeter bandwidthMeter = this.delegate;
        if (bandwidthMeter != null) {
            bandwidthMeter.resetEstimation();
        }
    }

}
