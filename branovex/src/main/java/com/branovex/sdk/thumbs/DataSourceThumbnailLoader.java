package com.branovex.sdk.thumbs;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceInputStream;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.utils.IOUtils;

import java.io.InputStream;

/**
 * A thumbnail loader that loads the thumbnails through a {@link DataSource}.
 */
public class DataSourceThumbnailLoader implements ThumbnailLoader {

    private final DataSource dataSource;

    public DataSourceThumbnailLoader(@NonNull DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean isStreamingSupported() {
        return true;
    }

    @Override
    public byte[] load(Uri uri) throws Exception {
        // Closing the stream closes the data source, which this loader opens again for the next image.
        try (InputStream stream = loadStream(uri)) {
            return IOUtils.toByteArray(stream);
        }
    }

    @Override
    public InputStream loadStream(Uri uri) throws Exception {
        DataSpec dataSpec = new DataSpec(uri);
        return new DataSourceInputStream(dataSource, dataSpec);
    }

    @Override
    public void dispose() {
        // Nothing to release
    }
}
