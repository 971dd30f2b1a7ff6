/* Stand-in for the media3 fork's DataSource (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DataReader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the data a DataSpec points at: open, read until C.RESULT_END_OF_INPUT, close. The fork
 * also exposes the response code of the last open.
 */
public interface DataSource extends DataReader {

    /** Makes DataSources. */
    interface Factory {
        DataSource createDataSource();
    }

    void addTransferListener(TransferListener transferListener);

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** The URI actually read from (after redirects), null when not open. */
    @Nullable
    Uri getUri();

    /** Response headers of the open source; empty when there are none. */
    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    /** Response code of the open source; -1 when there is none. */
    default int getResponseCode() {
        return -1;
    }

    void close() throws IOException;
}
