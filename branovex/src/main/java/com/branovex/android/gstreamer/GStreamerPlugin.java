/*
 * Collects GStreamer settings and, when register is called, copies them into a new
 * GStreamerPlayerPlugin and registers that with PlayerSDK. Setters must be called before
 * registration, because values set afterwards do not reach the plugin that was already registered.
 */
package com.branovex.android.gstreamer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;

public class GStreamerPlugin extends Plugin {
    static final String PROVIDER_NAME = "GStreamerPlugin";
    static final String TAG = "GStreamerPlugin";
    @Nullable
    private String debugThreshold;
    @Nullable
    private byte[] hdcpRxBlob = null;
    /**
     * Same default as in GStreamerPlayerPlugin, so leaving this unset changes nothing there.
     */
    private long rtpLatencyMs = C.TIME_UNSET;

    public GStreamerPlugin() {
    }

    /**
     * @deprecated Call {@link #setDebugThreshold(String)} to set the threshold.
     */
    @Deprecated
    public GStreamerPlugin(@Nullable String debugThreshold) {
        this.debugThreshold = debugThreshold;
    }

    /**
     * @deprecated Call {@link #setDebugThreshold(String)} and {@link #setHdcpRxBlob(byte[])} to set the values.
     */
    @Deprecated
    public GStreamerPlugin(@Nullable String debugThreshold, @Nullable byte[] hdcpRxBlob) {
        this.debugThreshold = debugThreshold;
        this.hdcpRxBlob = hdcpRxBlob;
    }

    public void setDebugThreshold(@Nullable String debugThreshold) {
        this.debugThreshold = debugThreshold;
    }

    public void setHdcpRxBlob(@Nullable byte[] hdcpRxBlob) {
        this.hdcpRxBlob = hdcpRxBlob;
    }

    public void setRtpLatencyMs(long rtpLatencyMs) {
        this.rtpLatencyMs = rtpLatencyMs;
    }

    @Override
    protected void register() {
        // Each call builds and registers a new player plugin, with the field values as they are at
        // this moment.
        GStreamerPlayerPlugin plugin = new GStreamerPlayerPlugin();
        plugin.setDebugThreshold(debugThreshold);
        plugin.setHdcpRxBlob(hdcpRxBlob);
        plugin.setRtpLatencyMs(rtpLatencyMs);
        PlayerSDK.register(plugin);
        Log.i(TAG, "Plugin registered: " + PROVIDER_NAME);
    }

    @Override
    @NonNull
    public String getId() {
        // The id is "gstreamer", while the log line above uses PROVIDER_NAME.
        return "gstreamer";
    }

}
