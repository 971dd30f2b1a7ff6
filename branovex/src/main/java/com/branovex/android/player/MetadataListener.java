/*
 * Receives the metadata entries found in a stream; each call carries a non-null list of
 * Metadata.Entry objects.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;

import com.branovex.media3.common.Metadata;

import java.util.List;

public interface MetadataListener {

    /**
     * Called with metadata entries received from the stream.
     * The metadata can be read from the provided {@link Metadata.Entry}.
     */
    void onMetadata(@NonNull List<Metadata.Entry> metaData);
}
