/*
 * The ad loader ImaPlugin builds for an IMA stream request. Stream requests need the IMA dynamic
 * ad insertion SDK, which this build does not hold, so the loader ends the playback it is asked to
 * build a media source for with an error saying so.
 */
package com.branovex.sdk.ima;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdLoader;
import com.branovex.android.adverts.AdRequest;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerPlugin;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;

final class ImaStreamLoader implements AdLoader {

    ImaStreamLoader(@NonNull ImaStreamRequest streamRequest, @Nullable ImaSdkSettings imaSdkSettings) {
    }

    @Override
    public void createMediaSource(@NonNull Object adsId, @NonNull PlayerConfig playerConfig,
                                  @NonNull PlayerPlugin playerPlugin, @NonNull Listener listener) {
        listener.onError(new IOException("IMA stream requests are not supported"));
    }

    @Nullable
    @Override
    public Ad getCurrentAd() {
        return null;
    }

    @Nullable
    @Override
    public ViewGroup getAdContainer() {
        return null;
    }

    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
    }

    @Override
    public void release() {
    }

    @Override
    public long onSetPosition(long newPositionUs) {
        return newPositionUs;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void scheduleAd(@NonNull AdRequest scheduleRequest) {
    }

    @Nullable
    @Override
    public AdApi getAdApi() {
        return null;
    }

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
        return -1;
    }
}
