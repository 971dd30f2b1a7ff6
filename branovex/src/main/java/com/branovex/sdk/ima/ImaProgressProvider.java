/*
 * Reports content playback progress to IMA from the controller set by ImaAdSession. With no
 * controller, or when reading position or duration throws, it returns VIDEO_TIME_NOT_READY, so the
 * session can detach the controller during a lifecycle pause by passing null.
 */
package com.branovex.sdk.ima;

import com.branovex.android.player.PlayerController;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

class ImaProgressProvider implements ContentProgressProvider {
    private PlayerController playerController;

    void setPlayerController(PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        if (playerController != null) {
            try {
                return new VideoProgressUpdate(
                        /*currentTimeMs=*/playerController.getPosition() / 1000,
                        /*durationMs=*/playerController.getDuration() / 1000);
            } catch (Exception e) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        } else {
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
    }
}
