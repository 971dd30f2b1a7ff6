/* Stand-in for the media3 fork's BaseDataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Base of data sources: keeps the transfer listeners and tells them about each transfer. */
public abstract class BaseDataSource implements DataSource {

    private final boolean isNetwork;
    private final List<TransferListener> listeners = new ArrayList<>(1);
    @Nullable
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        if (transferListener != null && !listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
    }

    protected final void bytesTransferred(int bytesTransferred) {
        DataSpec spec = dataSpec;
        if (spec == null) {
            return;
        }
        for (TransferListener listener : listeners) {
            listener.onBytesTransferred(this, spec, isNetwork, bytesTransferred);
        }
    }

    protected final void transferEnded() {
        DataSpec spec = dataSpec;
        if (spec == null) {
            return;
        }
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, spec, isNetwork);
        }
        dataSpec = null;
    }
}
