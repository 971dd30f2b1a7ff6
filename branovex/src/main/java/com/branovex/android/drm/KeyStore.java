/*
 * Persists offline licences: the DrmKeyStorage record of each licence under the offline id of
 * its DRM configuration. PlayerSDK.DEFAULT_KEY_STORE is a SharedPreferencesKeyStore unless the
 * application sets its own.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DrmKeyStorage;

public interface KeyStore {

    /**
     * Stores the record, replacing one stored under the same id.
     */
    void add(@NonNull String offlineId, @NonNull DrmKeyStorage drmKeyStorage);

    /**
     * @return the record stored under the id, or null
     */
    @Nullable
    DrmKeyStorage get(@Nullable String offlineId);

    void delete(@NonNull String offlineId);
}
