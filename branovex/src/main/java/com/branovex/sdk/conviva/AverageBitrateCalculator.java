/*
 * Keeps a running, time-weighted average of the bitrate being played, sampling the player's
 * current audio and video bitrates each time update or updateWithAbsolutePosition runs. Each
 * sample is weighted by how far the position moved since the previous call, and it counts only
 * when the player was Playing at both calls and no seek or ad is active. Callers bracket seeks
 * with seekStart/seekEnd and ads with adStart/adEnd, and reset clears all state.
 */
package com.branovex.sdk.conviva;

import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerContext;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * Used to calculate the average bitrate of the playback
 */
class AverageBitrateCalculator {

    @NonNull
    private final PlayerControllerContext playerControllerContext;

    private int averageBitrate;

    private long totalDuration;

    private PlayerController.State lastPlayerState;

    private long lastAbsolutePositionUs;

    private boolean isSeeking;

    private boolean isPlayingAd;

    @NonNull
    private ConvivaPlugin.BitrateReporting bitrateReporting = ConvivaPlugin.BitrateReporting.VIDEO_AUDIO;

    public AverageBitrateCalculator(@NonNull PlayerController player) {
        playerControllerContext = new PlayerControllerContext(player);
        reset();
    }

    public void update() {
        updateWithAbsolutePosition(getAbsolutePositionUs(playerControllerContext.player.getPosition()));
    }

    @NonNull
    public PlayerControllerContext getPlayerControllerContext() {
        return playerControllerContext;
    }

    /**
     * Worked example: an average of 2000 over 4000000 us plus a sample of 3000 over 1000000 us
     * gives (4000000*2000 + 1000000*3000) / 5000000 = 2200, and totalDuration becomes 5000000.
     */
    public synchronized void updateWithAbsolutePosition(long absolutePositionUs) {
        if (lastPlayerState == PlayerController.State.Playing
                && playerControllerContext.player.getPlayerState() == PlayerController.State.Playing
                && !isSeeking && !isPlayingAd) {
            VideoTrackQuality track = playerControllerContext.player.getVideoQuality();
            AudioTrack audioTrack = playerControllerContext.player.getAudioTrack();
            int bitrate = bitrateReporting.combine(audioTrack != null ? audioTrack.getBitrate() : 0, track != null ? track.getBitrate() : 0);
            // abs makes a backward position jump count as positive elapsed time.
            long timeDiff = Math.abs(absolutePositionUs - lastAbsolutePositionUs);
            // Guards against dividing by zero when the position has not moved and nothing has been
            // counted yet.
            if (totalDuration + timeDiff > 0) {
                long newAvg = (totalDuration * averageBitrate + timeDiff * bitrate) / (totalDuration + timeDiff);
                this.averageBitrate = (int) newAvg;
                totalDuration += timeDiff;
            }
        }
        // Recorded whether or not a sample was taken, so the next call compares against this one.
        lastPlayerState = playerControllerContext.player.getPlayerState();
        lastAbsolutePositionUs = absolutePositionUs;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public synchronized void setBitrateReporting(@NonNull ConvivaPlugin.BitrateReporting bitrateReporting) {
        this.bitrateReporting = bitrateReporting;
    }

    /**
     * For live streams the live start time is added so positions stay on one timeline, and a
     * negative start time is treated as 0.
     */
    private long getAbsolutePositionUs(long relativePositionUs) {
        long ast = 0;
        if (playerControllerContext.player.isLive()) {
            ast = playerControllerContext.player.getLiveStartTime();
            if (ast < 0) {
                ast = 0;
            }
        }
        return relativePositionUs + ast;
    }

    public void reset() {
        totalDuration = 0;
        averageBitrate = 0;
        lastPlayerState = PlayerController.State.Idle;
        lastAbsolutePositionUs = 0;
        isSeeking = false;
        isPlayingAd = false;
    }

    public void seekStart(long relativePositionUs) {
        isSeeking = true;
        // Moves the baseline to the seek target; seekEnd keeps the jump itself from being counted
        // once playback resumes.
        lastAbsolutePositionUs = getAbsolutePositionUs(relativePositionUs);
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
