/*
 * The DRM systems the player can use. BestAvailable lets the SDK pick the best system the device
 * supports (DrmUtils.selectBestDrm). The ordinal is stored in parcels and in the download
 * database, so the order of the constants must not change.
 */
package com.branovex.android.drm;

public enum Drm {
    BestAvailable,
    Widevine,
    Playready,
    Clearkey,
    Wiseplay,
    Oma
}
