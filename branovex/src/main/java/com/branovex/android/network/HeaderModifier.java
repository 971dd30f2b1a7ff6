/*
 * Implemented by data sources that are not HttpDataSources themselves but forward request headers
 * to one, so that ModifierDataSourceFactory can write the final headers of a modified request
 * into them.
 */
package com.branovex.android.network;

import androidx.annotation.NonNull;

public interface HeaderModifier {

    void setHeader(@NonNull String key, @NonNull String value);

    void clearHeader(@NonNull String key);

    void clearAllHeaders();
}
