/*
 * Connects a PlayerController to the Broadpeak OTTClient for analytics and manifest URL rewriting.
 * The constructor first initializes the OTTClient singleton with this object as the
 * IGenericPlayerApi it queries for duration, position and bitrate, then registers three listeners
 * and a request modifier on the controller. Player states drive the streaming session: Preparing
 * starts it with the player path, while Finished or a severity 2 error stops it, and release stops
 * it and releases the client. The first type 0 request of each session is rewritten to the URL
 * OTTClient returns, guarded by the shared firstManifest flag, while format changes feed the
 * bitrate fields that getCurrentBitrate reports.
 */
package com.branovex.sdk.broadpeak;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.network.Request;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.AbstractPlayerControllerListener;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.Format;

import tv.broadpeak.analytics.CGenericPlayerEventListener;
import tv.broadpeak.analytics.IGenericPlayerApi;
import tv.broadpeak.analytics.OTTClient;
import tv.broadpeak.analytics.model.Metric;

class BroadpeakControllerExtension implements PlayerControllerPlugin.Component, IGenericPlayerApi {

    private static final String TAG = "BroadpeakExtension";

    private final PlayerController playerController;
    private final StreamListener streamListener;
    private final PlayerListener playerListener;
    private final BroadpeakManifestModifier manifestModifier;
    private final boolean allowMultipath;

    private final PlayerControllerListener playerControllerListener;

    /**
     * Last bitrates taken from ExoPlayer Format objects; both start at 0, and a negative video
     * value makes getCurrentBitrate fall back to the audio value.
     */
    private double currentVideoBitrate;
    private double currentAudioBitrate;

    /**
     * True until the first type 0 request of a session has passed through
     * BroadpeakManifestModifier; PlayerListener sets it back on Finished so the next asset's first
     * such request is rewritten as well.
     */
    private boolean firstManifest = true;

    BroadpeakControllerExtension(@NonNull final PlayerController controller, String analyticsUrl, boolean allowMultipath) {
        this.playerController = controller;
        this.allowMultipath = allowMultipath;

        this.streamListener = new StreamListener();
        this.playerListener = new PlayerListener();
        this.playerControllerListener = new PlayerControllerListener();

        // On init we activate the analytics already, so stats are gathered right away.
        OTTClient.getInstance().init(this, null, analyticsUrl,
                allowMultipath,
                true
        );
        Log.d(TAG, "init OTTClient");

        // Listeners are added only after OTTClient init, so no callback from the controller can
        // reach the client before it is initialized.
        controller.addPlayerControllerListener(playerControllerListener);
        controller.addPlayerListener(playerListener);
        controller.addStreamingEventListener(streamListener);
        // The modifier instance is kept in a field so that onDestroy can remove exactly this
        // object.
        manifestModifier = new BroadpeakManifestModifier();
        controller.addRequestModifier(manifestModifier);
    }

    @NonNull
    @Override
    public Class id() {
        return BroadpeakControllerExtension.class;
    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {
        // Undoes the four registrations made in the constructor, using the controller passed in
        // rather than the stored field.
        playerController.removePlayerListener(playerListener);
        playerController.removeStreamingEventListener(streamListener);
        playerController.removeRequestModifier(manifestModifier);
        playerController.removePlayerControllerListener(playerControllerListener);
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
    }

    @Override
    public void onOpenState(PlayerController playerController, PlaybackState playbackState) {
        // The Android context is handed to OTTClient only here, when the controller reports its
        // open state.
        OTTClient.getInstance().setContext(playerController.getContext());
    }

    @Override
    public String getVersion() {
        return "4.1.10";
    }

    @Override
    public long getTotalDuration() {
        // Both time getters give OTTClient the controller values converted with TimeUtils.us2ms.
        return TimeUtils.us2ms(playerController.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        return TimeUtils.us2ms(playerController.getPosition());
    }

    @Override
    public int getCurrentBitrate() {
        // ExoPlayer uses a negative bitrate for an unknown value, so the audio rate is used then;
        // e.g. video 2500000 gives 2500, while video -1 with audio 128000 gives 128.
        int value = (int) (currentVideoBitrate < 0 ? currentAudioBitrate : currentVideoBitrate);
        return value / 1000;
    }

    @Override
    public int getStatuscode() {
        // Always reports 200 whatever the player state; failures reach Broadpeak separately
        // through onPlayerError.
        return 200;
    }

    @Override
    public String getPlayerName() {
        return "BranovexPlayer";
    }

    private class PlayerListener extends AbstractPlayerListener {

        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            // Only unrecoverable errors stop the Broadpeak streaming session.
            if (error.getSeverity() != 2) {
                // Other severities return here without reporting anything or touching the session.
                return;
            }
            // Report the error to the Broadpeak streaming session
            String msg = error.getMessage();
            Log.e(TAG, "onPlayerError: " + msg);
            Metric.BPStatusCode statusCode;
            // Maps the player error type to a Broadpeak status code; default shares the first
            // group, so a type not listed, e.g. 29, is reported as BPUnspecifiedError.
            switch (error.getType()) {
                default:
                case 0:
                case 8:
                case 12:
                case 14:
                case 21:
                    statusCode = Metric.BPStatusCode.BPUnspecifiedError;
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                case 11:
                case 17:
                case 22:
                    statusCode = Metric.BPStatusCode.BPDecodingError;
                    break;
                case 4:
                case 6:
                case 13:
                case 15:
                case 18:
                case 19:
                case 23:
                case 25:
                    statusCode = Metric.BPStatusCode.BPAccessRightError;
                    break;
                case 7:
                case 16:
                case 20:
                case 24:
                    statusCode = Metric.BPStatusCode.BPNetworkingError;
                    break;
                case 9:
                case 10:
                case 26:
                case 27:
                case 28:
                    statusCode = Metric.BPStatusCode.BPFormatNotSupportedError;
                    break;
            }
            // The status code is reported first and the session stopped afterwards; a later
            // Preparing state starts a new session.
            CGenericPlayerEventListener.getInstance().onPlayerError(statusCode);
            Log.d(TAG, "onError:stopStreamingSession");
            OTTClient.getInstance().stopStreamingSession();
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State playbackState) {
            switch (playbackState) {
                case Preparing:
                    Log.d(TAG, "preparing, path: " + playerController.getPath());
                    // We start a broadpeak streaming session with the original stream URL
                    OTTClient.getInstance().startStreamingSession(playerController.getPath());
                    break;
                case Buffering:
                    CGenericPlayerEventListener.getInstance().onStallStart();
                    Log.d(TAG, "onStallStart");
                    break;
                case Playing: {
                    // The order of checks matters: the first Playing of a session is a session
                    // start, a Playing while the listener is buffering ends the stall, and any
                    // other Playing, such as after Pausing, is a resume.
                    if (!CGenericPlayerEventListener.getInstance().isStarted()) {
                        CGenericPlayerEventListener.getInstance().onSessionStart();
                        Log.d(TAG, "onSessionStart");
                    } else if (CGenericPlayerEventListener.getInstance().isBuffering()) {
                        CGenericPlayerEventListener.getInstance().onStallEnd(true);
                        Log.d(TAG, "onStallEnd");
                    } else {
                        Log.d(TAG, "onSessionResume");
                        CGenericPlayerEventListener.getInstance().onSessionResume();
                    }
                    break;
                }
                case Pausing: {
                    Log.d(TAG, "onSessionPause");
                    CGenericPlayerEventListener.getInstance().onSessionPause();
                    break;
                }
                case Finished:
                    Log.d(TAG, "onSessionEnd");
                    CGenericPlayerEventListener.getInstance().onSessionEnd();
                    // We also stop our streaming session as we might be playing the next asset
                    // after finished. A start will happen again when preparing.
                    Log.d(TAG, "onStateChanged(Finished):stopStreamingSession");
                    OTTClient.getInstance().stopStreamingSession();
                    firstManifest = true; // we need to reset the manifest flag now.
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSeekTo(long newPosition) {
            Log.d(TAG, "onSeek: " + newPosition);
            // The from-position comes from getCurrentPosition and the target is converted with the
            // same TimeUtils.us2ms, so both are in the same unit.
            CGenericPlayerEventListener.getInstance().onSeek(getCurrentPosition(), TimeUtils.us2ms(newPosition));
        }
    }

    private class PlayerControllerListener extends AbstractPlayerControllerListener {
        @Override
        public void onRelease(PlayerController controller) {
            Log.d(TAG, "onRelease:stopStreamingSession");
            // Stops the session, then releases the shared OTTClient; nothing in this class calls
            // init again, so a released client is not re-initialized by this extension.
            OTTClient.getInstance().stopStreamingSession();
            OTTClient.getInstance().release();
        }
    }

    /**
     * Informs the Broadpeak interface about layer switches in our ABR.
     */
    private class StreamListener extends AbstractStreamingEventListener {
        @Override
        public void onVideoFormatChange(@NonNull Format newFormat, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality streamInfo) {
            currentVideoBitrate = newFormat.bitrate;
            // Only video changes report a layer switch, passing getCurrentBitrate, i.e. the video
            // bitrate divided by 1000, or the audio one if the video bitrate is negative.
            CGenericPlayerEventListener.getInstance().onLayerSwitch(getCurrentBitrate());
        }

        @Override
        public void onAudioFormatChange(@NonNull Format newFormat, int trigger, long mediaTimeMs) {
            // Audio changes only update the fallback field read by getCurrentBitrate and report
            // nothing by themselves.
            currentAudioBitrate = newFormat.bitrate;
        }
    }

    /**
     * Modifies manifest requests and converts their URLs to a broadpeak URL.
     */
    class BroadpeakManifestModifier implements RequestModifier {
        @NonNull
        @Override
        public Request onRequest(@NonNull Request request) {
            // Only requests of type 0 are considered, and of those only the first one per session.
            if (request.type == 0) {
                if (firstManifest) {
                    String contentURL = request.getUri().toString();
                    Log.d(TAG, "Current content URL: " + contentURL);
                    String broadpeakUrl = OTTClient.getInstance().getURL(contentURL);
                    // If OTTClient returns null the original URI is kept, yet firstManifest is
                    // still cleared, so no later request in the session is tried again.
                    if (broadpeakUrl != null) {
                        Log.i(TAG, "Replacing with broadpeak url: " + broadpeakUrl);
                        request.setUri(Uri.parse(broadpeakUrl));
                    }
                    firstManifest = false;
                }
            }
            // The same Request object is always returned, changed in place when its URI was
            // replaced.
            return request;
        }
    }

}
