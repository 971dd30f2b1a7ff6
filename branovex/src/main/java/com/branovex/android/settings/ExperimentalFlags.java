/*
 * Switches for experimental features (PlayerSDK.EXPERIMENTAL). Set them before PlayerSDK.init.
 */
package com.branovex.android.settings;

public final class ExperimentalFlags {

    /**
     * Plays HLS interstitials (EXT-X-DATERANGE ad breaks) through the HlsInterstitialPlugin, which
     * init registers when this is set. Default: off.
     */
    public boolean enableHlsInterstitials = false;
}
