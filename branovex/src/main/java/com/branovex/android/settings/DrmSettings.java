/*
 * Holds the set of DRM schemes to verify, seeded with Widevine; the synchronized wrapper guards
 * each single call on the set.
 */
package com.branovex.android.settings;

import androidx.annotation.NonNull;

import com.branovex.android.drm.Drm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Player DRM settings.
 */
public final class DrmSettings {

    @NonNull
    public final Set<Drm> drmSchemesToVerify = Collections.synchronizedSet(new HashSet<Drm>());

    public DrmSettings() {
        drmSchemesToVerify.add(Drm.Widevine);
    }
}
