/*
 * Turns DASH in-band event messages whose scheme starts with the callback URN into HTTP requests.
 * Payloads with a "resume:", "pause:", "rewind:" or "close:" prefix are stored, and their URL is
 * requested later when the player makes the matching state change or seek. Any other payload is
 * requested at once as a URL. All requests run one after another on a single background thread.
 * State tracking is wired up only when a PlayerController is supplied.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.media3.common.Metadata;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.extractor.metadata.emsg.EventMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DashCallbackListener implements MetadataListener {

    private static final String TAG = "DashCallbackListener";
    /**
     * Applied to every HttpURLConnection opened in callUrl.
     */
    private final int connectionTimeoutMs, readTimeoutMs;
    private ExecutorService executor;
    /**
     * Written by the worker task; assignment and cleanup happen while holding the lock on this
     * instance.
     */
    private HttpURLConnection connection;
    private boolean disabled;

    private PlayerController playerController;
    /**
     * Stays null when no controller is given, so onMetadata then drops recognised custom events
     * instead of storing them.
     */
    private List<CustomDashEventListener.CustomEvent> customEvents;
    /**
     * The previous state, so Pause and Resume fire only on a real Playing/Pausing transition.
     */
    private PlayerController.State lastPlayerState;

    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            // Example: Pausing then Playing fires Resume, but Idle then Playing fires nothing.
            if (state == PlayerController.State.Playing && lastPlayerState == PlayerController.State.Pausing) {
                callEvent(CustomDashEventListener.EventType.Resume);
            } else if (state == PlayerController.State.Pausing && lastPlayerState == PlayerController.State.Playing) {
                callEvent(CustomDashEventListener.EventType.Pause);
            } else if (state == PlayerController.State.Finished) {
                // Close fires on any entry into Finished, whatever the previous state was.
                callEvent(CustomDashEventListener.EventType.Close);
            }

            // Updated after the checks so they compare against the prior state.
            lastPlayerState = state;
        }

        @Override
        public void onSeekTo(long newPosition) {
            // Only backward seeks count: at position 5000, a seek to 2000 fires Rewind and a seek
            // to 8000 fires nothing.
            if (playerController.getPosition() > newPosition) {
                callEvent(CustomDashEventListener.EventType.Rewind);
            }
        }

        @Override
        public void onPlayerModelChanged() {
            // A new model discards events stored for the previous content and resets to Idle, so
            // its first Playing is not treated as a resume.
            customEvents = new ArrayList<>();
            lastPlayerState = PlayerController.State.Idle;
        }
    };

    DashCallbackListener(int connectionTimeoutMs, int readTimeoutMs) {
        // Without a controller no listener is registered, and only plain URL payloads produce
        // requests.
        this(connectionTimeoutMs, readTimeoutMs,null);
    }

    DashCallbackListener(int connectionTimeoutMs, int readTimeoutMs, @Nullable PlayerController playerController) {
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.playerController = playerController;
        // One thread, so callbacks are sent in the order they were submitted.
        executor = Executors.newSingleThreadExecutor();

        if (playerController != null) {
            customEvents = new ArrayList<>();
            lastPlayerState = PlayerController.State.Idle;
            playerController.playerListeners.addListener(playerListener);
        }
    }

    void setEnabled(boolean enabled) {
        // Only onMetadata checks this flag; stored custom events still fire on player state
        // changes.
        this.disabled = !enabled;
    }

    void release() {
        // Queued requests still run; any callUrl after this logs and drops the request.
        executor.shutdown();
    }

    @Override
    public void onMetadata(@NonNull List<Metadata.Entry> metadata) {
        if (disabled) {
            return;
        }
        for (Metadata.Entry entry : metadata) {
            if (entry instanceof EventMessage) {
                EventMessage eventMessage = (EventMessage) entry;
                if (isPlayerCallbackEvent(eventMessage.schemeIdUri, eventMessage.value)) {
                    if (eventMessage.messageData != null) {
                        CustomDashEventListener.CustomEvent event = getCustomEvent(eventMessage);
                        // A recognised prefix means the event is stored for later; anything else
                        // is treated as a complete URL and requested now.
                        if (event != null) {
                            if (customEvents != null) customEvents.add(event);
                        } else {
                            callUrl(Util.fromUtf8Bytes(eventMessage.messageData));
                        }
                    }
                }
            }
        }
    }

    private void callEvent(CustomDashEventListener.EventType eventType) {
        // Stored events are never removed, so each matching entry fires again on every repeated
        // transition, and duplicates fire once each.
        for (CustomDashEventListener.CustomEvent customEvent : customEvents) {
            if (customEvent.getEvent() == eventType) {
                callUrl(customEvent.getUrl());
                if (playerController != null) {
                    playerController.playerListeners.fireCustomDashEvent(customEvent);
                }
            }
        }
    }

    private void callUrl(String path) {
        if (executor.isShutdown()) {
            Log.e(TAG, "Dash callback is ignored, executor was terminated");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    Log.d(TAG, "Executing dash callback to:" + url.toString());
                    // Guarded by the instance lock, matching the cleanup in the finally block.
                    synchronized (DashCallbackListener.this) {
                        connection = (HttpURLConnection) url.openConnection();
                    }
                    connection.setConnectTimeout(connectionTimeoutMs);
                    connection.setReadTimeout(readTimeoutMs);

                    connection.connect();
                    // Asking for the status code makes the request go out; the response body is
                    // not read.
                    int responseCode = connection.getResponseCode();
                    Log.d(TAG, "Dash callback response: " + responseCode);
                } catch (Exception e) {
                    // Malformed URLs, timeouts and I/O errors are only logged, with no retry.
                    Log.e(TAG, "Error while executing dash callback: " + e.toString());
                } finally {
                    synchronized (DashCallbackListener.this) {
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                }
            }
        });
    }

    @Nullable
    private CustomDashEventListener.CustomEvent getCustomEvent(EventMessage eventMessage) {
        String messageData = Util.fromUtf8Bytes(eventMessage.messageData);

        CustomDashEventListener.EventType eventType = null;

        // Prefixes are case-sensitive and tried in this order; no match returns null, and the
        // caller then treats the whole payload as a URL.
        if (messageData.startsWith("resume:")) {
            eventType = CustomDashEventListener.EventType.Resume;
        } else if (messageData.startsWith("pause:")) {
            eventType = CustomDashEventListener.EventType.Pause;
        } else if (messageData.startsWith("rewind:")) {
            eventType = CustomDashEventListener.EventType.Rewind;
        } else if (messageData.startsWith("close:")) {
            eventType = CustomDashEventListener.EventType.Close;
        }

        if (eventType == null) {
            return null;
        }

        // Splits at the first colon, so "close:abc:1" yields "abc:1"; later colons stay in the
        // URL.
        String url = messageData.substring(messageData.indexOf(":") + 1);

        return new CustomDashEventListener.CustomEvent(eventMessage.id, eventType, url);
    }

    private static boolean isPlayerCallbackEvent(@Nullable String schemeIdUri, @Nullable String value) {
        return schemeIdUri != null && schemeIdUri.startsWith("urn:mpeg:dash:event:callback");
    }
}
