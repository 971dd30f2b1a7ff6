/*
 * SDK-wide advertising settings (PlayerSDK.AD_SETTINGS).
 */
package com.branovex.android.settings;

public final class AdSettings {

    /**
     * Content type used for an ad creative whose format cannot be told from its URI; -1 disables
     * the fallback and such a creative fails. Default: 3, a progressive file such as MP4.
     */
    public int creativeFormatFallback = 3;
}
