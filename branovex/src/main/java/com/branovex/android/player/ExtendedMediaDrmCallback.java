package com.branovex.android.player;

import androidx.annotation.Nullable;

import com.branovex.android.drm.LicenseServerTimeProvider;
import com.branovex.media3.exoplayer.drm.MediaDrmCallback;

import java.util.List;
import java.util.UUID;

/**
 * Combines the DRM request callback with license server time reporting, adding a reset call before
 * each acquisition and a query for the key IDs that the last key request supported.
 */
interface ExtendedMediaDrmCallback extends MediaDrmCallback, LicenseServerTimeProvider {

    /**
     * The callback has to return the list of supported keyIds of the last executeKeyRequest call.
     * @return a list of UUIDs or {@code null} if no keyIds are supported.
     */
    @Nullable
    List<UUID> getSupportedKeyIdsForLastRequest();

    /**
     * Called right before a acquire sequence is started and all state should be reset.
     */
    void reset();
}
