/*
 * Watches live playback and brings it back toward the live end, by a temporary speedup or by
 * seeking, as the controller's catchup configuration says. Once manifestUpdated sees a live
 * stream, a runnable is posted to the handler every 500 ms. Each run measures how far the current
 * position is behind the buffered position or the duration and compares that distance with the
 * upper and lower thresholds. A speedup is switched on through the controller's trickplay catchup,
 * and the speeding flag records it so stopSpeeding only undoes what this class enabled. A
 * streaming listener registered in the constructor reacts to certain segment download errors by
 * seeking behind the media end within a bounded retry window; release removes both the polling and
 * the listener.
 */
package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;
import com.branovex.media3.exoplayer.ExoPlayer;

import java.util.List;
import java.util.Map;

class CatchupManager {
    private static final long CATCHUP_POLLING_INTERVAL_MS = 500L;
    /**
     * Extra 15 s added to the download error retry window on top of the scaled timeout.
     */
    private static final long SEEK_OFFSET_TIME = 15 * 1000L;
    private static final String TAG = "CatchupManager";

    @NonNull
    private final PlayerController controller;
    @NonNull
    private final Handler handler;

    /**
     * True only between enabling and disabling trickplay catchup here; it keeps the speedup from
     * being enabled twice and keeps trickplay that this class did not start from being disabled.
     */
    private boolean speeding;
    /**
     * Keeps later manifest updates from starting a second polling chain, and lets release stop the
     * rescheduling.
     */
    private boolean started;

    // milliseconds
    private long downloadErrorStartTime = C.TIME_UNSET;
    /**
     * Wall-clock end of the current retry window. While unset, the C.TIME_UNSET sentinel is a
     * large negative value below any real time, so the first error always takes the reset branch
     * and opens a new window.
     */
    private long timeToStopRetries = C.TIME_UNSET;
    /**
     * Errors counted within the current window; the error that opens a window leaves it at 0 after
     * the reset.
     */
    private int seekAttempts = 0;

    CatchupManager(@NonNull PlayerController playerController, @NonNull Handler handler) {
        this.controller = playerController;
        this.handler = handler;
        started = false;
        speeding = false;
        // Stays registered for the object's lifetime; release() must be called to remove it.
        controller.addStreamingEventListener(streamingEventListener);
    }

    synchronized void manifestUpdated() {
        // Polling starts only once, on the first manifest update that reports a live stream;
        // non-live updates do nothing.
        if (controller.isLive() && !started) {
            Log.i(TAG, "Start watching for catchup");
            started = true;
            handler.postDelayed(catchupRunnable, CATCHUP_POLLING_INTERVAL_MS);
        }
    }

    @NonNull
    private final Runnable catchupRunnable = new Runnable() {
        @Override
        public void run() {
            maybeDoLiveCatchup();
        }
    };

    private StreamingEventListener streamingEventListener = new AbstractStreamingEventListener() {
        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders, @Nullable DownloadException exception) {

            if (controller != null) {
                CatchupConfiguration catchupConfiguration = controller.getLiveConfiguration().catchupConfiguration;
                if (catchupConfiguration != null &&
                        catchupConfiguration.seekOnDownloadError &&
                        downloadErrorNeedsHandling(exception)) {
                    // Only media loads on default-type tracks with a positive duration qualify. A
                    // positive lower threshold is required because the seek target is the duration
                    // minus that threshold.
                    if (controller.getPlayer().getDuration() <= 0 || catchupConfiguration.lowerTimeThresholdMs <= 0
                            || dataType != C.DATA_TYPE_MEDIA
                            || trackType != C.TRACK_TYPE_DEFAULT) {
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    // Trace with maxAttempts 3: the first error finds no window, resets
                    // seekAttempts to 0 and opens a window with a seek. The next two errors inside
                    // the window raise the count to 1 and 2 and seek again, and the fourth raises
                    // it to 3 and releases the player with an error. An error after the window
                    // ends starts the cycle over.
                    seekAttempts++;
                    if (currentTime < timeToStopRetries) {
                        if (seekAttempts < maxAttempts) {
                            controller.performSeekCatchup(controller.getPlayer().getDuration() - catchupConfiguration.lowerTimeThresholdMs, CatchupConfiguration.Type.SEEK);
                        } else {
                            controller.releaseWithException(new BranovexPlayerException(2, 24, "Exceeded Maximum Segment Retry Attempts while Seek Catchup"));
                        }
                    } else {
                        downloadErrorStartTime = timeToStopRetries = C.TIME_UNSET;
                        seekAttempts = 0;
                    }

                    if (downloadErrorStartTime == C.TIME_UNSET) {
                        downloadErrorStartTime = currentTime;
                        // The window is the largest of the three segment timeouts times
                        // maxAttempts, plus 15 s: timeouts of 8000, 8000 and 10000 ms with 3
                        // attempts give 10000 * 3 + 15000 = 45000 ms. With a duration of 60000 and
                        // a lower threshold of 3000, the seek target is 57000.
                        timeToStopRetries = downloadErrorStartTime +
                                ((long) Math.max(Math.max(controller.getNetworkConfiguration().segmentsCallTimeoutMs, controller.getNetworkConfiguration().segmentsReadTimeoutMs), controller.getNetworkConfiguration().segmentsConnectionTimeoutMs)) * maxAttempts + SEEK_OFFSET_TIME;
                        controller.performSeekCatchup(controller.getPlayer().getDuration() - catchupConfiguration.lowerTimeThresholdMs, CatchupConfiguration.Type.SEEK);
                    }
                }
            }
        }
    };

    /**
     * Handles only errors that have a message, a status code of -1 and an HttpDataSourceException
     * as cause, so errors that carry a real status code are left alone.
     */
    private boolean downloadErrorNeedsHandling(DownloadException exception) {
        if (exception == null) {
            return false;
        }

        if (exception.getMessage() == null) {
            return false;
        }

        if (exception.getStatusCode() != -1) {
            return false;
        }

        if (exception.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            return true;
        }

        return false;
    }

    synchronized void release() {
        started = false;
        // Clearing started and removing the pending runnable together end the chain, since each
        // run reposts only while started is true.
        handler.removeCallbacks(catchupRunnable);
        controller.removeStreamingEventListener(streamingEventListener);
    }

    /**
     * Do periodical checks and trigger catchup if configured.
     */
    private void maybeDoLiveCatchup() {
        final ExoPlayer player = controller.getPlayer();
        if (player == null) {
            return;
        }

        CatchupConfiguration catchupConfiguration = controller.getLiveConfiguration().catchupConfiguration;
        // The next poll is posted only from the configured branch below, so with no configuration
        // or with type NONE the runnable is not posted again.
        if (catchupConfiguration == null || catchupConfiguration.type == CatchupConfiguration.Type.NONE) {
            // We have no config or don't do any catchup
            stopSpeeding();
        } else {
            PlayerController.State playerState = controller.getPlayerState();
            // Paused playback still counts, so the distance is tracked while paused; any other
            // state turns a speedup off.
            if (playerState == PlayerController.State.Playing || playerState == PlayerController.State.Buffering || playerState == PlayerController.State.Pausing) {
                long referenceTimePositionMs = 0;

                // obtain reference time position
                if (catchupConfiguration.timeReference == CatchupConfiguration.TimeReference.BUFFER_AHEAD) {
                    referenceTimePositionMs = player.getBufferedPosition();
                } else if (catchupConfiguration.timeReference == CatchupConfiguration.TimeReference.MEDIA_END) {
                    referenceTimePositionMs = player.getDuration();
                }
                long currentTimePositionMs = player.getCurrentPosition();

                // Both positions must be positive; otherwise this round only logs a warning.
                if (currentTimePositionMs > 0 && referenceTimePositionMs > 0) {
                    // Example with MEDIA_END, duration 60000 and position 50000: behindRef is
                    // 10000. With an upper threshold of 6000, catchup starts, and a speedup keeps
                    // running until behindRef falls to the lower threshold, say 2000. Distances
                    // between the two thresholds leave the current state as it is.
                    long behindRef = referenceTimePositionMs - currentTimePositionMs;
                    if (behindRef > 0) {
                        if (behindRef > catchupConfiguration.upperTimeThresholdMs) {
                            // we are behind and need action
                            startSpeedingOrSeek(catchupConfiguration, referenceTimePositionMs, currentTimePositionMs);
                        } else if (behindRef <= catchupConfiguration.lowerTimeThresholdMs) {
                            if (isSpeeding()) {
                                stopSpeeding();
                            }
                        }

                        // Runs on every round with a positive distance, even while speeding, and
                        // always measures against the duration whatever the time reference is.
                        maybeFallbackSeek(catchupConfiguration, player.getDuration(), currentTimePositionMs);
                    } else {
                        stopSpeeding();
                    }
                } else {
                    Log.w(TAG, "Position is Negative in Catchup Manager -- Avoiding doing anything!! ");
                }
            } else {
                // We are already not playing or buffering,
                // let's check again if we need to stop speeding in
                // some next interval
                stopSpeeding();
            }

            if (started) {
                handler.postDelayed(catchupRunnable, CATCHUP_POLLING_INTERVAL_MS);
            }
        }
    }

    public boolean isSpeeding() {
        return speeding;
    }

    private void startSpeedingOrSeek(@NonNull final CatchupConfiguration catchupConfiguration,
                                     final long referencePositionMs, final long currentPositionMs) {
        // Nothing is done while the controller is in trickplay mode.
        if (controller.isTrickplayMode()) {
            return;
        }

        // Speedup needed?
        if (referencePositionMs < catchupConfiguration.lowerTimeThresholdMs + currentPositionMs) {
            // We still have enough buffer, don't start catchup
            return;
        }

        // The seek lands lowerTimeThresholdMs behind the reference: a reference of 60000, a lower
        // threshold of 2000 and a position of 50000 give seekDiff 8000 and a target of 58000.
        long seekDiff = referencePositionMs - catchupConfiguration.lowerTimeThresholdMs - currentPositionMs;
        if (catchupConfiguration.type == CatchupConfiguration.Type.SEEK && seekDiff > 0) {
            Log.i(TAG, "Performing live edge catchup: Seeking");
            controller.performSeekCatchup(currentPositionMs + (seekDiff), CatchupConfiguration.Type.SEEK);
        } else if (catchupConfiguration.type == CatchupConfiguration.Type.SPEED && !isSpeeding()) {
            // Audio stays enabled, and the speedup runs in the decoder at the configured
            // coefficient without switching to trickplay tracks.
            TrickplayConfiguration speedingCfg = new TrickplayConfiguration.Builder()
                    .keepAudioEnabled(true)
                    .speed(catchupConfiguration.speedCoefficient)
                    .speedupMode(TrickplayConfiguration.SpeedupMode.DECODER)
                    .preferTrickPlayTracks(false)
                    .get();
            Log.i(TAG, "Performing live edge catchup: Speedup");
            speeding = true;
            controller.enableCatchup(speedingCfg);
        }
    }

    private void maybeFallbackSeek(CatchupConfiguration cuCfg, long duration, long currentTime) {
        if (cuCfg.type == CatchupConfiguration.Type.SPEED && cuCfg.fallbackTimeThresholdMs != 0) {
            // diff is negative when playback is more than fallbackTimeThresholdMs behind the
            // duration. A duration of 60000, a fallback of 20000 and a position of 35000 give diff
            // -5000 and a seek to 40000, exactly the fallback distance behind.
            long diff = currentTime - (duration - cuCfg.fallbackTimeThresholdMs);
            if (diff < 0) {
                Log.i(TAG, "Performing live edge catchup: Speedup (fallback seek)");
                controller.performSeekCatchup(currentTime - diff, CatchupConfiguration.Type.SPEED);
            }
        }
    }

    /**
     * Does nothing unless this class turned the speedup on, so every round can call it.
     */
    public void stopSpeeding() {
        if (isSpeeding()) {
            Log.i(TAG, "Speedup completed. Disabling Trickplay");
            speeding = false;
            controller.disableCatchup();
        }
    }

}
