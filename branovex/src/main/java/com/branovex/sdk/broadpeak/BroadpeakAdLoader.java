/*
 * Connects server-side ad tracking to the Broadpeak component of a player controller.
 * setPlayerController looks up the BroadpeakComponent and points the long-lived AdApiWrapper at
 * that component's AdApi, while release or a null controller clears both. getAdApi therefore
 * always returns the same wrapper, and only its delegate changes. getCurrentAd reads through the
 * component, and getAdPositionMs turns the player position into an ad-relative value offset by the
 * live start time.
 */
package com.branovex.sdk.broadpeak;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdApi;
import com.branovex.android.adverts.AdApiWrapper;
import com.branovex.android.adverts.ServerAdLoader;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.ExoPlayer;

final class BroadpeakAdLoader extends ServerAdLoader {
    private static final String TAG = "BroadpeakAdLoader";
    @NonNull
    private final AdApiWrapper adApiWrapper;
    @Nullable
    private BroadpeakComponent broadpeakComponent;

    BroadpeakAdLoader(@NonNull PlayerConfig config) {
        super();
        adApiWrapper = new AdApiWrapper();
    }

    @Nullable
    @Override
    public Ad getCurrentAd() {
        // With no component attached, for example after release, there is no current ad.
        if (broadpeakComponent != null) {
            return broadpeakComponent.getCurrentAd();
        }
        return null;
    }

    @Override
    public void setPlayerController(@Nullable PlayerController playerController) {
        super.setPlayerController(playerController);
        if (playerController != null) {
            broadpeakComponent = playerController.getComponent(BroadpeakComponent.class);
            if (broadpeakComponent != null) {
                adApiWrapper.setDelegate(broadpeakComponent.getAdApi());
            } else {
                adApiWrapper.setDelegate(null);
            }
        } else {
            broadpeakComponent = null;
            adApiWrapper.setDelegate(null);
        }
    }

    @Override
    public void release() {
        super.release();
        adApiWrapper.setDelegate(null);
        broadpeakComponent = null;
    }

    @Override
    public long onSetPosition(long position) {
        // Seek targets pass through unchanged.
        return position;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Nullable
    @Override
    public AdApi getAdApi() {
        return adApiWrapper;
    }

    @Override
    public long getAdPositionMs(@NonNull Ad ad, @NonNull ExoPlayer player) {
        PlayerController pc = getPlayerController();
        if (pc != null) {
            long position = player.getCurrentPosition();
            // Subtracts the ad start when it is known and adds the live start time, converted from
            // microseconds: position 90000 ms, ad at 60000 ms and live start 1000000000 us give
            // 30000 + 1000000 = 1030000 ms.
            if (ad.positionMs != C.TIME_UNSET) {
                position -= ad.positionMs;
            }
            long wallclockStart = pc.getLiveStartTime();
            if (wallclockStart > 0) {
                position += C.usToMs(wallclockStart);
            }
            return position;
        } else {
            // -1 signals that no controller is attached, so no position can be derived.
            return -1L;
        }
    }
}
