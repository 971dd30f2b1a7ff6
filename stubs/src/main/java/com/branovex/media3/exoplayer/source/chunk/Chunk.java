/* Stand-in for the media3 fork's Chunk (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.source.LoadEventInfo;
import com.branovex.media3.exoplayer.upstream.Loader;

/** A piece of a stream to load: its request, data type (C.DATA_TYPE_*), format and media times. */
public abstract class Chunk implements Loader.Loadable {

    public final long loadTaskId;
    public final DataSpec dataSpec;
    public final int type;
    @Nullable public final Format trackFormat;
    public final int trackSelectionReason;
    @Nullable public final Object trackSelectionData;
    public final long startTimeUs;
    public final long endTimeUs;
    protected final DataSource dataSource;
    protected volatile boolean loadCanceled;
    protected long bytesLoaded;

    protected Chunk(DataSource dataSource, DataSpec dataSpec, int type, @Nullable Format trackFormat,
            int trackSelectionReason, @Nullable Object trackSelectionData, long startTimeUs, long endTimeUs) {
        this.loadTaskId = LoadEventInfo.getNewId();
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
    }

    public final long getDurationUs() {
        return endTimeUs - startTimeUs;
    }

    public final long bytesLoaded() {
        // This stub counts only what subclasses store in the field, whereas media3 reads the count
        // from its data source's statistics wrapper.
        return bytesLoaded;
    }

    @Override
    public void cancelLoad() {
        loadCanceled = true;
    }
}
