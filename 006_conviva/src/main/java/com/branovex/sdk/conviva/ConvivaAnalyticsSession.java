/*
 * Bridges a player controller to a Conviva monitoring session. start builds the Conviva system
 * interface, client, player state manager and content metadata, opens a session and attaches the
 * state manager. It then registers two inner listeners that turn player state, errors, duration
 * and format changes into state manager calls. The inner classes share the outer fields (client,
 * sessionKey, playerStateManager, contentMetadata, playerController), and each handler returns
 * early while the field it needs is null, so callbacks after stop do nothing. adStart detaches the
 * state manager from the session for an ad break and adStop reattaches it, while stop tears down
 * in a fixed order: session cleanup, state manager, client, then listener removal.
 */
package com.branovex.sdk.conviva;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdController;
import com.branovex.android.adverts.AdSession;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.PlaybackState;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.conviva.api.Client;
import com.conviva.api.ClientSettings;
import com.conviva.api.ContentMetadata;
import com.conviva.api.ConvivaException;
import com.conviva.api.SystemFactory;
import com.conviva.api.SystemSettings;
import com.conviva.api.player.IClientMeasureInterface;
import com.conviva.api.player.PlayerStateManager;
import com.conviva.api.system.SystemInterface;
import com.conviva.platforms.android.AndroidGraphicalInterface;
import com.conviva.platforms.android.AndroidHttpInterface;
import com.conviva.platforms.android.AndroidLoggingInterface;
import com.conviva.platforms.android.AndroidNetworkUtils;
import com.conviva.platforms.android.AndroidStorageInterface;
import com.conviva.platforms.android.AndroidTimeInterface;
import com.conviva.platforms.android.AndroidTimerInterface;
import com.google.android.exoplayer2.Format;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConvivaAnalyticsSession implements AnalyticsSession {

    /**
     * Extra key name for metadata for default resource name
     */
    public static final String META_KEY_DEFAULT_RESOURCE = "defaultResource";
    /**
     * Extra key name for metadata for application name
     */
    public static final String META_KEY_APPLICATION_NAME = "applicationName";
    /**
     * Extra key name for metadata for encoded framerate
     */
    public static final String META_KEY_ENCODED_FRAMERATE = "encodedFrameRate";

    private static final String TAG = "ConvivaSession";
    /**
     * Non-null only between a successful client creation in start and releaseClient. start,
     * adStart, adStop, sendError and cleanSession all use it as the sign that a session is
     * running.
     */
    private @Nullable
    Client client;
    /**
     * Holds the key returned by createSession. cleanSession resets it to NO_SESSION_KEY, and the
     * ad and error calls pass it to the client as it stands.
     */
    private int sessionKey = Client.NO_SESSION_KEY;
    private @Nullable
    PlayerStateManager playerStateManager;
    private @Nullable
    PlayerController playerController;
    private @Nullable
    PlayerControllerListener playerListener;
    private @Nullable
    StreamListener streamListener;
    private @Nullable
    ContentMetadata contentMetadata;
    /**
     * Assigned only in start, from the Android platform adapters, and then handed to the
     * SystemFactory behind the client.
     */
    private @NonNull
    SystemInterface systemInterface;
    /**
     * Set by adStart for a supported break position and cleared by adStop. While it is non-null an
     * ad is in progress, and player errors are routed through sendError instead of the state
     * manager.
     */
    private Client.AdPosition adPosition;
    private final SystemSettings systemSettings;
    private final ClientSettings clientSettings;

    /**
     * The settings are only stored here; nothing is sent to Conviva until start runs.
     */
    ConvivaAnalyticsSession(@NonNull SystemSettings systemSettings, @NonNull ClientSettings clientSettings) {
        this.systemSettings = systemSettings;
        this.clientSettings = clientSettings;
    }

    @Override
    public void start(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
        // An existing client means a session is already running, so a second start is ignored.
        if (client != null) {
            return;
        }

        final Context context = controller.getContext();
        // Building the platform adapters can throw. The failure is logged and reported to
        // Crashlog, and start returns before any session field is assigned, so a later start can
        // try again.
        try {
            this.systemInterface = new SystemInterface(
                    new AndroidTimeInterface(), new AndroidTimerInterface(),
                    new AndroidHttpInterface(), new AndroidStorageInterface(context), new AndroidMetadata(context),
                    new AndroidLoggingInterface(), new AndroidGraphicalInterface(context));
        } catch (Exception e) {
            String message = "Unable to initialize Conviva plugin";
            Log.e(TAG, message + ":" + e.getMessage(), e);
            Crashlog.report(new Exception(message, e));
            return;
        }

        // Stored here so that ClientMeasure and both listeners can read the controller through
        // this field.
        playerController = controller;
        client = createClient(this.systemInterface, systemSettings, clientSettings);
        playerStateManager = createPlayerStateManager(client);

        // Without a state manager there is nothing to attach to a session, so the newly created
        // client is released and start ends.
        if (playerStateManager == null) {
            releaseClient();
            return;
        }

        // A NO_SESSION_KEY result is not treated as a failure: start goes on, but the state
        // manager is not attached to any session.
        try {
            contentMetadata = createMetaData(controller, metaData);
            sessionKey = client.createSession(contentMetadata);
            if (sessionKey != Client.NO_SESSION_KEY) {
                client.attachPlayer(sessionKey, playerStateManager);
            }
        } catch (ConvivaException e) {
            Log.e(TAG, "Unable to create session: " + e.getMessage(), e);
            releasePlayerStateManager();
            releaseClient();
            return;
        }

        // Report initial monitoring data
        try {
            // The session starts out as BUFFERING until PlayerControllerListener reports a real
            // player state.
            playerStateManager.setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
        } catch (ConvivaException e) {
            Log.e(TAG, "Error while reporting initial state: " + e.getMessage());
        }

        AudioTrack audioTrack = controller.getAudioTrack();
        VideoTrackQuality videoTrackQuality = controller.getVideoQuality();
        // Example: a 128000 bps audio track and a 2000000 bps video quality add up to 2128000,
        // which updateBitrate reports as 2128 kbps. If only one of them is present, the other
        // counts as 0.
        if (audioTrack != null || videoTrackQuality != null) {
            int bitrate = (audioTrack != null ? audioTrack.getBitrate() : 0) +
                    (videoTrackQuality != null ? videoTrackQuality.getBitrate() : 0);
            updateBitrate(bitrate);
        }

        // The listeners are registered last, so events only arrive once the session and state
        // manager exist.
        playerListener = new PlayerControllerListener();
        streamListener = new StreamListener();
        controller.addPlayerListener(playerListener);
        controller.addStreamingEventListener(streamListener);
    }

    @Override
    public void stop() {
        // The order matters: the session is cleaned up while the client still exists, the state
        // manager is released before the client, and the listeners are removed last. Each step
        // does nothing if its field is already null, so stop can run more than once, for example
        // from both the Finished handler and the post-roll adStop.
        cleanSession();
        releasePlayerStateManager();
        releaseClient();
        releasePlayerController();
    }

    @Override
    public boolean detachFromController() {
        return false;
    }

    @NonNull
    @Override
    public Class id() {
        return getClass();
    }

    @Override
    public void onOpenState(PlayerController controller, PlaybackState playbackState) {

    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {

    }

    @Override
    public void seekStart(long positionUs) {
        if (playerStateManager == null) {
            return;
        }
        try {
            // positionUs is in microseconds and is converted to whole milliseconds before the int
            // cast, so 12500000 becomes 12500.
            playerStateManager.setPlayerSeekStart((int) TimeUnit.MICROSECONDS.toMillis(positionUs));
        } catch (Exception e) {
            Log.e(TAG, "Error while seek start: " + e.getMessage(), e);
        }
    }

    @Override
    public void seekEnd() {
        if (playerStateManager == null) {
            return;
        }
        try {
            playerStateManager.setPlayerSeekEnd();
        } catch (Exception e) {
            Log.e(TAG, "Error while seek end: " + e.getMessage(), e);
        }
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void adStart(int stream, int player, int breakPosition) {
        if (client == null) {
            Log.w(TAG, "Client is not initialized! Can not send ad start event!");
            return;
        }
        // Any value other than 0 maps to SEPARATE, for the stream and for the player alike.
        Client.AdStream cStream = stream == 0 ? Client.AdStream.CONTENT : Client.AdStream.SEPARATE;
        Client.AdPlayer cPlayer = player == 0 ? Client.AdPlayer.CONTENT : Client.AdPlayer.SEPARATE;
        // adPosition is cleared before the switch, so an unsupported break position leaves it null
        // and the matching adStop does nothing.
        adPosition = null;
        switch (breakPosition) {
            case 0:
                adPosition = Client.AdPosition.PREROLL;
                break;
            case 1:
                adPosition = Client.AdPosition.MIDROLL;
                break;
            case 2:
                adPosition = Client.AdPosition.POSTROLL;
                break;
            default:
                // Only these break positions are supported for Conviva
                return;
        }

        try {
            // Detaching the state manager keeps content player state out of the session while the
            // ad plays; adStop attaches it again.
            client.detachPlayer(sessionKey);
            client.adStart(sessionKey, cStream, cPlayer, adPosition);
        } catch (ConvivaException e) {
            Log.e(TAG, "Unable to send ad start event: " + e.getMessage(), e);
        }
    }

    @Override
    public void adStop() {
        if (client == null) {
            Log.w(TAG, "Client is not initialized! Can not send ad start event!");
            return;
        }
        // Acts only when adStart recorded a break, so an adStop without a matching start is
        // ignored.
        if (adPosition != null) {
            try {
                client.adEnd(sessionKey);
                client.attachPlayer(sessionKey, playerStateManager);
            } catch (ConvivaException e) {
                Log.e(TAG, "Unable to send ad end event: " + e.getMessage(), e);
            }

            // A post-roll ends content playback, so the whole session is torn down here. This
            // pairs with the Finished handler, which skips stop when a post-roll cue exists.
            if (adPosition == Client.AdPosition.POSTROLL) {
                stop();
            }

            adPosition = null;
        }
    }

    @Override
    public void sendError(String errorCode, String errorMessage, int severity) {
        if (client == null) {
            Log.w(TAG, "Client is not initialized! Can not send error!");
            return;
        }
        // Any severity other than 2 is reported as a warning.
        Client.ErrorSeverity cSeverity = Client.ErrorSeverity.WARNING;
        // Severity 2 is fatal
        if (severity == 2) {
            cSeverity = Client.ErrorSeverity.FATAL;
        }

        // Example: code "E1" with message "timeout" gives "E1 timeout". A null message with a code
        // sends just the code, and a null code leaves the message as it is, even if it is null.
        if (errorCode != null && errorMessage != null) {
            errorMessage = errorCode + " " + errorMessage;
        }
        if (errorMessage == null && errorCode != null) {
            errorMessage = errorCode;
        }
        try {
            client.reportError(sessionKey, errorMessage, cSeverity);
        } catch (Exception e) {
            Log.e(TAG, "Unable to send error event: " + e.getMessage(), e);
        }
    }

    @Override
    public void seekProcessed() {

    }

    @NonNull
    private ContentMetadata createMetaData(@NonNull PlayerController controller, AnalyticsMetaData metaData) {
        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.assetName = metaData.assetId;
        contentMetadata.viewerId = metaData.viewerId;
        // getDuration is in microseconds: 5400000000 gives 5400 s. A zero or negative result falls
        // back to metaData.durationSeconds.
        int duration = (int) TimeUnit.MICROSECONDS.toSeconds(controller.getDuration());
        if (duration > 0) {
            contentMetadata.duration = duration;
        } else {
            contentMetadata.duration = metaData.durationSeconds;
        }
        contentMetadata.streamUrl = controller.getPath();
        contentMetadata.streamType = metaData.live ? ContentMetadata.StreamType.LIVE : ContentMetadata.StreamType.VOD;

        contentMetadata.defaultResource = metaData.extra.getString(META_KEY_DEFAULT_RESOURCE, null);
        contentMetadata.applicationName = metaData.extra.getString(META_KEY_APPLICATION_NAME, null);

        VideoTrackQuality videoQuality = controller.getVideoQuality();
        if (videoQuality != null) {
            contentMetadata.encodedFrameRate = (int) videoQuality.getFrameRate();
        }
        // If the player gave no positive frame rate, the extra is used instead, defaulting to -1
        // when the key is absent.
        if (contentMetadata.encodedFrameRate <= 0) {
            contentMetadata.encodedFrameRate = metaData.extra.getInt(META_KEY_ENCODED_FRAMERATE, -1);
        }

        Map<String, String> customData = new HashMap<>();

        for (String key : metaData.extra.keySet()) {
            // These are removed from the custom map
            if (key.equals(META_KEY_APPLICATION_NAME) || key.equals(META_KEY_DEFAULT_RESOURCE) || key.equals(META_KEY_ENCODED_FRAMERATE)) {
                continue;
            }
            // Values of any type are stored as their toString form, and null values are skipped.
            Object value = metaData.extra.get(key);
            if (value != null) {
                customData.put(key, value.toString());
            }
        }

        contentMetadata.custom = customData;
        return contentMetadata;
    }

    @NonNull
    private Client createClient(@NonNull SystemInterface systemInterface, @NonNull SystemSettings systemSettings, @NonNull ClientSettings clientSettings) {
        // The client is built on a SystemFactory that combines the platform adapters with the
        // system settings.
        final SystemFactory systemFactory = new SystemFactory(systemInterface, systemSettings);
        return new Client(clientSettings, systemFactory);
    }

    /**
     * Removes only the listeners this session added, then clears the references so that later
     * callbacks and ClientMeasure see a null controller.
     */
    private void releasePlayerController() {
        if (playerController == null) {
            return;
        }

        if (playerListener != null) {
            playerController.removePlayerListener(playerListener);
        }
        if (streamListener != null) {
            playerController.removeStreamingEventListener(streamListener);
        }
        playerListener = null;
        streamListener = null;
        playerController = null;
    }

    /**
     * The fields are cleared in finally, so the session counts as stopped even if release throws.
     * Clearing contentMetadata also makes the listeners skip metadata updates from then on.
     */
    private void releaseClient() {
        if (client == null) {
            return;
        }
        try {
            client.release();
        } catch (Exception e) {
            Log.e(TAG, "Failed to release client");
        } finally {
            client = null;
            contentMetadata = null;
        }
    }

    /**
     * sessionKey is reset even if cleanupSession throws. With no client this method returns at
     * once and leaves the key as it is.
     */
    private void cleanSession() {
        if (client == null) {
            return;
        }
        if (sessionKey != Client.NO_SESSION_KEY) {
            try {
                client.cleanupSession(sessionKey);
            } catch (Exception exception) {
                Log.e(TAG, "Error while cleaning up session: " + exception.getMessage());
            } finally {
                sessionKey = Client.NO_SESSION_KEY;
            }
        }
    }

    @Nullable
    private PlayerStateManager createPlayerStateManager(@NonNull Client client) {
        PlayerStateManager playerStateManager = null;
        try {
            playerStateManager = client.getPlayerStateManager();
            if (playerStateManager != null) {
                playerStateManager.setPlayerVersion(PlayerSDK.getVersion());
                playerStateManager.setPlayerType("BranoVex-SDK");
                playerStateManager.setClientMeasureInterface(new ClientMeasure());
            }
        } catch (ConvivaException e) {
            Log.e(TAG, "Unable to create player state manager: " + e.getMessage());
        }
        return playerStateManager;
    }

    private void releasePlayerStateManager() {
        if (playerStateManager == null) {
            return;
        }
        try {
            playerStateManager.release();
        } catch (Exception e) {
            Log.e(TAG, "Failed to release state manager");
        } finally {
            playerStateManager = null;
        }
    }

    /**
     * Negative input is ignored. Bits per second are integer-divided down to kbps, so 2128500
     * becomes 2128.
     */
    private void updateBitrate(int bps) {
        if (playerStateManager == null || bps < 0) {
            return;
        }

        try {
            playerStateManager.setBitrateKbps(bps / 1000);
        } catch (Exception e) {
            Log.e(TAG, "Unable to update bitrate: " + e.getMessage());
        }
    }

    @Nullable
    public Client getClient() {
        return client;
    }

    public int getSessionKey() {
        return sessionKey;
    }

    /**
     * Maps controller state changes, errors and duration updates onto the state manager; every
     * callback returns early once stop has nulled the manager.
     */
    private class PlayerControllerListener extends AbstractPlayerListener {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            if (playerStateManager == null) {
                return;
            }

            try {
                switch (state) {
                    case Idle:
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);
                        break;
                    case Preparing:
                        // Preparing does not change the reported state. It only refreshes the
                        // duration once the player knows it, for example 3600000000 us gives 3600
                        // s, and sends it only if it differs from the stored value.
                        if (contentMetadata != null && playerController != null) {
                            long durationUs = playerController.getDuration();
                            int duration = (int) TimeUnit.MICROSECONDS.toSeconds(durationUs);
                            if (durationUs > 0 && duration > 0 && duration != contentMetadata.duration) {
                                contentMetadata.duration = duration;
                                playerStateManager.updateContentMetadata(contentMetadata);
                            }
                        }
                        break;
                    case Buffering:
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
                        break;
                    case Playing:
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                        break;
                    case Finished: {
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);

                        // The end of the content is not the end of the session if we have a post roll
                        boolean hasPostRolls = false;
                        if (playerController != null) {
                            AdController controller = playerController.getAdController();
                            if (controller != null) {
                                AdSession session = controller.getAdSession();
                                if (session != null) {
                                    List<Float> cuePoints = session.getCuePoints();
                                    // A cue point of -1 marks a post-roll. The loop stops at the
                                    // first one it finds and treats a null list as having none.
                                    for (int i = 0; cuePoints != null && !hasPostRolls && i < cuePoints.size(); i++) {
                                        if (cuePoints.get(i) == -1) {
                                            hasPostRolls = true;
                                        }
                                    }
                                }
                            }
                        }

                        // Without a post-roll the session ends here; otherwise the post-roll's
                        // adStop calls stop.
                        if (!hasPostRolls) {
                            stop();
                        }
                    }
                    break;
                    case Pausing:
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while updating player state: " + e.getMessage(), e);
            }
        }

        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            if (playerStateManager == null) {
                return;
            }

            try {
                // Outside an ad, the error type string goes to the state manager. During an ad,
                // the exception message and its original severity go through sendError instead.
                if (adPosition == null) {
                    // Severity 2 is fatal
                    if (error.getSeverity() == 2) {
                        playerStateManager.sendError(BranovexPlayerException.typeString(error.getType()), Client.ErrorSeverity.FATAL);
                        playerStateManager.setPlayerState(PlayerStateManager.PlayerState.STOPPED);
                    } else {
                        playerStateManager.sendError(BranovexPlayerException.typeString(error.getType()), Client.ErrorSeverity.WARNING);
                    }
                } else {
                    sendError(null, error.getMessage(), error.getSeverity());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while posting Exception: " + e.getMessage(), e);
            }
        }

        @Override
        public void onDurationChanged(long duration) {
            if (playerStateManager == null) {
                return;
            }

            try {
                if (contentMetadata != null) {
                    int newDuration = (int) TimeUnit.MICROSECONDS.toSeconds(duration);
                    if (duration > 0 && newDuration > 0 && newDuration != contentMetadata.duration) {
                        contentMetadata.duration = newDuration;
                        playerStateManager.updateContentMetadata(contentMetadata);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while updating player content metadata: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Keeps the last video and audio bitrates seen in format changes and reports their sum. It
     * also writes frame-rate changes into the content metadata.
     */
    private class StreamListener extends AbstractStreamingEventListener {
        private int videoBitrateBps;
        private int audioBitrateBps;
        /**
         * Starts at -1 so that the first positive frame rate always counts as a change.
         */
        private float lastReportedFramerate = -1;

        @Override
        public void onVideoFormatChange(@NonNull Format format, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality quality) {
            videoBitrateBps = format.bitrate;
            maybeReportBitrate();
            maybeReportFrameRate(format);
        }

        private void maybeReportFrameRate(@NonNull Format format) {
            if (playerStateManager == null) {
                return;
            }

            // Only a positive rate that differs from the last one is handled.
            // lastReportedFramerate is updated even when contentMetadata is null, so that same
            // rate is not tried again.
            if (format.frameRate > 0 && format.frameRate != lastReportedFramerate) {
                try {
                    lastReportedFramerate = format.frameRate;
                    if (contentMetadata != null) {
                        // Truncated to an int, so 29.97 becomes 29.
                        contentMetadata.encodedFrameRate = (int) lastReportedFramerate;
                        playerStateManager.updateContentMetadata(contentMetadata);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error while setting encoded framerate: " + e.getMessage(), e);
                }
            }
        }

        @Override
        public void onAudioFormatChange(@NonNull Format format, int trigger, long mediaTimeMs) {
            audioBitrateBps = format.bitrate;
            maybeReportBitrate();

        }

        private void maybeReportBitrate() {
            if (playerController == null) {
                return;
            }
            AudioTrack audioTrack = playerController.getAudioTrack();
            VideoTrack videoTrack = playerController.getVideoTrack();

            // Only proceed if we have bitrates for all available tracks
            if (audioTrack != null && videoTrack != null && (videoBitrateBps <= 0 || audioBitrateBps <= 0)) {
                return;
            }
            // Example: video 2000000 and audio 128000 bps sum to 2128000. When a track type is
            // absent, the other bitrate is reported alone, and a total of 0 reports nothing.
            int bitrate = 0;
            if (videoBitrateBps > 0) {
                bitrate += videoBitrateBps;
            }
            if (audioBitrateBps > 0) {
                bitrate += audioBitrateBps;
            }
            if (bitrate > 0) {
                updateBitrate(bitrate);
            }
        }
    }

    /**
     * Answers Conviva's polling from the current controller, converting microseconds to
     * milliseconds. Its getters return -1 once the controller is released, and getFrameRate also
     * returns -1 when no video quality is known.
     */
    private class ClientMeasure implements IClientMeasureInterface {

        @Override
        public long getPHT() {
            if (playerController != null) {
                // Playhead time: 90000000 us is reported as 90000 ms.
                return TimeUnit.MICROSECONDS.toMillis(playerController.getPosition());
            }
            return -1;
        }

        @Override
        public int getBufferLength() {
            if (playerController != null) {
                return (int) TimeUnit.MICROSECONDS.toMillis(playerController.getPreBufferTime());
            }
            return -1;
        }

        @Override
        public double getSignalStrength() {
            return AndroidNetworkUtils.getSignalStrength();
        }

        @Override
        public int getFrameRate() {
            if (playerController != null) {
                VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
                if (videoTrackQuality != null) {
                    return (int) videoTrackQuality.getFrameRate();
                }
            }
            return -1;
        }
    }
}
