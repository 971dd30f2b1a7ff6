/*
 * A factory for the data sources the player reads through. Besides creating sources (optionally
 * for a request type such as manifest, segment or licence, which selects the network timeouts),
 * it keeps header and query parameters that every source it creates sends with its requests.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;

import com.branovex.media3.datasource.DataSource;

import java.util.Map;

public interface DataSourceFactory extends DataSource.Factory {

    /**
     * Creates a data source for the given request type.
     */
    DataSource createDataSource(int requestType);

    /**
     * Adds a header sent with every request of the sources created afterwards.
     */
    void addHeaderParameter(@NonNull String key, @NonNull String value);

    void clearHeaderParameters();

    /**
     * Adds a query parameter appended to the URL of every request of the sources created
     * afterwards.
     */
    void addQueryParameter(@NonNull String key, @NonNull String value);

    void clearQueryParameters();

    /**
     * @return a copy of the current header parameters
     */
    @NonNull
    Map<String, String> getHeaderParameter();

    /**
     * @return a copy of the current query parameters
     */
    @NonNull
    Map<String, String> getQueryParameter();
}
