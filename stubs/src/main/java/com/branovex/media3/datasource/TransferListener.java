/* Stand-in for the media3 fork's TransferListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

/** Told about the transfers of data sources: start, bytes moved, end. */
public interface TransferListener {

    /** A transfer is being set up (before the connection is made). */
    void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

    /** The source has been opened. */
    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    /** Bytes were read since the last call. */
    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    /** The source has been closed. */
    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
