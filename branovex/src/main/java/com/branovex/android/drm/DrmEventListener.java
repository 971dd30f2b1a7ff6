/*
 * Told about the licence keys of a DRM session: when keys were loaded, when their statuses
 * changed, and when a licence request failed (with the attempt that failed and the number of
 * attempts allowed).
 */
package com.branovex.android.drm;

import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.DownloadException;

public interface DrmEventListener {

    void onLicenseKeysLoaded();

    void onLicenseKeysChanged();

    void onLicenseLoadError(int currentAttempt, int maxAttempts, @Nullable DownloadException error);
}
