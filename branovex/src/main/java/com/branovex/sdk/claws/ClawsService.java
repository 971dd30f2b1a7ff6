/*
 * Runs an Android bound service that keeps one Socket.IO connection to a backend, logs the device
 * in under a user id, and relays device lists and asset transfer requests between devices. connect
 * builds the socket and registers its event handlers; the disconnect event tears the socket down
 * and clears the identity, so the next connect starts fresh. Inbound events are parsed in the
 * socket callbacks and then posted to the main looper, where each registered ClawsServiceListener
 * is notified. Outbound calls, transfer and the two transferAck emitters, write JSON to the same
 * socket and return early when there is none.
 */
package com.branovex.sdk.claws;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClawsService extends Service {
    private static final String TAG = "ClawsService";

    /**
     * Null before connect and again once the disconnect handler clears it; the emit methods check
     * it before use.
     */
    private Socket socket;
    private String userId;
    @Nullable
    private String deviceName;
    /**
     * Replaced with a new list by each deviceList event and never changed in place; null until the
     * first list arrives.
     */
    private List<Device> connectedDevices;
    /**
     * Counts consecutive reconnect errors; reset by connect and by each successful connect event.
     */
    private int reconnectTries = 0;
    private ClawsServiceBinder binder = new ClawsServiceBinder(this);

    @NonNull
    private final CopyOnWriteArrayList<ClawsServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set in onCreate; every notify method posts through it, so it must exist before any socket
     * event fires.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the connection so the socket does not outlive the service.
        disconnect();
    }

    /**
     * userId and deviceName take effect only when no socket exists, so after a disconnect the next
     * call logs in with new values, while a call on a live socket only makes sure it is connected.
     * A null deviceName falls back to a name built from the device model.
     */
    public void connect(String url, @NonNull String userId, @Nullable String deviceName) throws URISyntaxException {
        reconnectTries = 0;
        if (socket == null) {
            if (deviceName == null) {
                deviceName = generateDeviceName();
            }
            this.userId = userId;
            this.deviceName = deviceName;

            socket = IO.socket(url);

            socket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "Claws error event: " + args);
                    // Forwards the text of the first event argument to listeners on the main
                    // thread.
                    notifyError(args[0].toString());
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "Claws connect error: " + args);
                    notifyError(args[0].toString());
                }
            }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "Claws re-connect error: " + args);
                    // Gives up after more than ten failed reconnects: the eleventh error
                    // disconnects, and the disconnect handler then releases the socket.
                    reconnectTries++;
                    if (reconnectTries > 10) {
                        Log.e(TAG, "Claws connection failed, aborting");
                        if (socket != null) {
                            socket.disconnect();
                        }
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.i(TAG, "Disconnected from Claws Socket");
                    // Clears the field before closing so a later connect builds a new socket;
                    // off() first drops every handler from the old one.
                    Socket oldSocket = socket;
                    socket = null;
                    if (oldSocket != null) {
                        oldSocket.off();
                        oldSocket.close();
                    }
                    // Forgets the identity, so it must be supplied again on the next connect.
                    ClawsService.this.userId = null;
                    ClawsService.this.deviceName = null;

                }
            })
                    // Log in to the backend once connected
                    .on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            Log.i(TAG, "Connected to Claws service");
                            reconnectTries = 0;
                            // Logs in on each connect event, so the backend receives the login
                            // again after an automatic reconnect.
                            emitLogin();
                        }
                    }).on("deviceList", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            try {
                                Log.d(TAG, "Received device list of connected devices");
                                ArrayList<Device> devList = new ArrayList<>();
                                JSONArray devices = (JSONArray) objects[0];
                                for (int i = 0; i < devices.length(); i++) {
                                    JSONObject d = devices.getJSONObject(i);
                                    String id = d.getString("id");
                                    // Skips this device's own entry, whose id is the socket id
                                    // prefixed with "/#"; for socket id abc the entry "/#abc" is
                                    // dropped.
                                    if (!("/#" + socket.id()).equals(id)) {
                                        devList.add(new Device(id, d.getString("name")));
                                    }
                                }
                                // A fresh list each time, so read-only views handed out earlier
                                // keep their old contents.
                                connectedDevices = devList;
                                notifyDeviceListUpdate();
                            } catch (JSONException e) {
                                Log.e(TAG, "Error while parsing device list: " + e.getMessage(), e);
                            }
                        }
                    }).on("transferAsset", new Emitter.Listener() {
                        @Override
                        public void call(Object... objects) {
                            try {
                                JSONObject data = (JSONObject) objects[0];
                                String assetId = data.getString("assetId");
                                long positionMs;
                                // Accepts the position as a JSON number or as a numeric string,
                                // for example 12000 or "12000".
                                try {
                                    positionMs = data.getLong("position");
                                } catch (Exception e) {
                                    positionMs = Long.parseLong(data.getString("position"));
                                }
                                JSONObject source = data.getJSONObject("source");
                                Device sourceDevice = new Device(source.getString("id"), source.getString("name"));
                                notifyTransferAsset(assetId, positionMs, sourceDevice);

                            } catch (JSONException e) {
                                Log.e(TAG, "Error while parsing transfer data!");
                            }
                        }
                    });
        }

        if (!socket.connected()) {
            socket.connect();
        }
    }

    /**
     * Runs listeners on the main thread rather than in the socket callback that received the
     * request.
     */
    private void notifyTransferAsset(final String assetId, final long positionMs, final Device sourceDevice) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onTransferRequested(assetId, positionMs, sourceDevice);
                }
            }
        });
    }

    private void notifyError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onError(message);
                }
            }
        });
    }

    /**
     * Takes the read-only view before posting; since connectedDevices is replaced rather than
     * changed, listeners get the list from this update even if a newer one arrives before the post
     * runs.
     */
    private void notifyDeviceListUpdate() {
        final List<Device> currentList = getConnectedDevices();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ClawsServiceListener listener : listeners) {
                    listener.onDeviceListUpdated(currentList);
                }
            }
        });
    }

    /**
     * Only asks the socket to disconnect; clearing the socket, user id and device name is left to
     * the disconnect handler set up in connect.
     */
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    /**
     * Builds the default name from the device model, so a model X1 gives "Android X1".
     */
    private String generateDeviceName() {
        return "Android " + Build.MODEL;
    }

    /**
     * Empty list before any deviceList event, otherwise a read-only view that callers cannot
     * modify.
     */
    @NonNull
    public List<Device> getConnectedDevices() {
        // Read-only view of the current list
        if (connectedDevices == null) {
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableList(connectedDevices);
        }
    }

    /**
     * Sends a transfer request for the asset to targetDevice, with the position as a decimal
     * string (90500 becomes "90500"). Without a socket it only logs a warning and the callback is
     * never called.
     */
    public void transfer(String assetId, long positionMs, Device targetDevice, final TransferCallback callback) {
        if (socket == null) {
            Log.w(TAG, "Not connected! Can not transfer Asset");
            return;
        }
        if (callback != null) {
            // Registered before the emit so a quick reply is not missed; once() handles only the
            // next transferAck, and the callback runs directly in the socket callback, not through
            // mainHandler.
            socket.once("transferAck", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    JSONObject response = (JSONObject) objects[0];
                    try {
                        callback.onTransferAck(response.getString("assetId"), response.getString("state"));
                    } catch (JSONException e) {
                        Log.e(TAG, "Error while parsing transfer ACK response: " + e.getMessage(), e);
                    }
                }
            });
        }
        try {
            JSONObject data = new JSONObject();
            data.put("assetId", assetId);
            data.put("targetDeviceId", targetDevice.id);
            data.put("positionMs", String.valueOf(positionMs));
            socket.emit("transferAsset", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error preparing transfer data: " + e.getMessage(), e);
        }
    }

    /**
     * Sends userId, and deviceName under the key deviceId; skipped unless the socket is connected.
     */
    private void emitLogin() {
        if (socket == null || !socket.connected()) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("userId", userId);
            data.put("deviceId", deviceName);

            socket.emit("login", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same binder instance to every client.
        return binder;
    }

    /**
     * Skips a listener that is already registered, so each listener hears each event once.
     */
    public void addListener(ClawsServiceListener listener) {

        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(ClawsServiceListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Replies to a received transfer with state canceled, addressed by the source device's id;
     * does nothing unless connected.
     */
    public void emitTransferCanceled(long assetId, Device source) {
        if (socket == null || !socket.connected()) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("assetId", assetId);
            data.put("sourceId", source.id);
            data.put("state", "canceled");
            socket.emit("transferAck", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    /**
     * Same reply as emitTransferCanceled, but with state accepted.
     */
    public void emitTransferAccepted(long assetId, Device sourceDevice) {
        if (socket == null || !socket.connected()) {
            return;
        }

        try {
            JSONObject data = new JSONObject();
            data.put("assetId", assetId);
            data.put("sourceId", sourceDevice.id);
            data.put("state", "accepted");
            socket.emit("transferAck", data);
        } catch (JSONException e) {
            Log.e(TAG, "Error while preparing data: " + e.getMessage(), e);
        }
    }

    /**
     * Receives the assetId and state fields of the next transferAck after a transfer call.
     */
    public interface TransferCallback {
        void onTransferAck(String assetId, String state);
    }
}
