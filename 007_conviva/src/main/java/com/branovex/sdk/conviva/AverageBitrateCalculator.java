/*
 * Keeps a duration-weighted average of combined video plus audio bitrate over main content
 * playback. Each update samples the controller's position and state, and counts the elapsed
 * interval only when the player was Playing at both this and the previous sample, with no seek or
 * ad in progress. Seek and ad callbacks toggle the exclusion flags, and reset clears all
 * accumulated state.
 */
package com.branovex.sdk.conviva;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;

class AverageBitrateCalculator {

    /**
     * When null, update does nothing and positions pass through unchanged.
     */
    private PlayerController playerController;

    private long totalDuration;
    private long lastAbsolutePositionUs;
    private int averageBitrate;

    private boolean isSeeking;
    private boolean isPlayingAd;
    private PlayerController.State lastPlayerState;


    public AverageBitrateCalculator(PlayerController playerController) {
        this.playerController = playerController;
        reset();
    }

    public void update() {
        if (playerController == null) return;

        long currentAbsolutePositionUs = getAbsolutePositionUs(playerController.getPosition());

        // Requiring Playing on both samples means the first update after reset or seekEnd only
        // records a baseline.
        if (lastPlayerState == PlayerController.State.Playing && playerController.getPlayerState() == PlayerController.State.Playing && !isSeeking && !isPlayingAd) {
            int currentBitrate = 0;

            VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
            if (videoTrackQuality != null) currentBitrate += videoTrackQuality.getBitrate();

            AudioTrack audioTrack = playerController.getAudioTrack();
            if (audioTrack != null) currentBitrate += audioTrack.getBitrate();

            // The absolute difference counts backward movement as elapsed time too.
            long currentDuration = Math.abs(currentAbsolutePositionUs - lastAbsolutePositionUs);
            // Skipped when no time has accumulated, avoiding division by zero; e.g. average 2000
            // over 4 units plus 1 unit at 3000 gives (8000+3000)/5 = 2200.
            if (totalDuration + currentDuration > 0) {
                // Running average weighted by the played duration
                averageBitrate = (int) ((totalDuration * averageBitrate + currentDuration * currentBitrate) / (totalDuration + currentDuration));

                totalDuration += currentDuration;
            }
        }

        lastPlayerState = playerController.getPlayerState();
        lastAbsolutePositionUs = currentAbsolutePositionUs;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }


    private long getAbsolutePositionUs(long positionUs) {
        if (playerController == null) return positionUs;

        // Only live streams with a non-negative start time are offset.
        if (playerController.isLive()) {
            long liveStartTimeUs = playerController.getLiveStartTime();
            if (liveStartTimeUs >= 0) {
                positionUs += liveStartTimeUs;
            }
        }
        return positionUs;
    }

    public void reset() {
        totalDuration = 0;
        averageBitrate = 0;

        lastPlayerState = PlayerController.State.Idle;
        lastAbsolutePositionUs = 0;

        isSeeking = false;
        isPlayingAd = false;
    }

    public void seekStart(long newPosition) {
        isSeeking = true;
        // Rebases on the seek target so the jump itself is never sampled.
        lastAbsolutePositionUs = getAbsolutePositionUs(newPosition);
    }

    public void seekEnd() {
        isSeeking = false;
        // The next update only re-bases on the post-seek position instead of sampling the jump.
        lastPlayerState = PlayerController.State.Idle;
    }

    public void adStart() {
        isPlayingAd = true;
    }

    public void adEnd() {
        isPlayingAd = false;
    }
}
