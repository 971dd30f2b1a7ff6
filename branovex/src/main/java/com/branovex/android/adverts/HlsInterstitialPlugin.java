/*
 * Registers with Adverts as a server-side ad provider that builds a new HlsInterstitialAdLoader
 * for every player config it is given, and identifies itself with a fixed name and id.
 */
package com.branovex.android.adverts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Plugin;
import com.branovex.android.player.PlayerConfig;
import com.branovex.media3.common.util.Log;

public class HlsInterstitialPlugin extends Plugin implements ServerAdProvider {

    private static final String TAG = "HlsInterstitialPlugin";

    @Nullable
    @Override
    public AdLoader createAdLoader(@NonNull PlayerConfig playerConfig) {
        return new HlsInterstitialAdLoader();
    }

    @NonNull
    @Override
    public String getName() {
        return "CL-HLSINTERSTITIAL";
    }

    @NonNull
    @Override
    public String getId() {
        return "hlsinterstitial";
    }

    @Override
    protected void register() {
        Log.i(TAG, "Register HLS Interstitial plugin");
        // Makes this plugin available to Adverts as an ad provider, so it can supply loaders for
        // player configs.
        Adverts.addProvider(this);
    }
}
