/* Stand-in for the media3 fork's HlsDataSourceFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

import com.branovex.media3.datasource.DataSource;

/** Creates the data sources of an HLS source, by C.DATA_TYPE_* of what is loaded. */
public interface HlsDataSourceFactory {

    DataSource createDataSource(int dataType);
}
