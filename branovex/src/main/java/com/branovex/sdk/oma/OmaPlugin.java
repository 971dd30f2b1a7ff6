/*
 * Plugs OMA DRM playback into the player SDK. register adds a track renderer plugin, the Oma DRM
 * type, the native library and a User-Agent token. The renderer builder decides from the track
 * type and DRM configuration whether it applies. It then creates audio and video renderers that
 * share one OmaDrmSessionManager, built on first use from a DrmTodayConfiguration. Static timeout
 * fields feed HttpClientImpl, and static helpers supply the working directory and clear cached
 * licenses.
 */
package com.branovex.sdk.oma;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.AudioCapabilitiesManager;
import com.branovex.android.player.AudioTrackListener;
import com.branovex.android.player.CLLibraryLoader;
import com.branovex.android.player.DefaultMediaCodecSelector;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.TrackRendererPlugin;
import com.branovex.android.player.VideoTrackListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.RendererCapabilities;

import java.io.File;

@SuppressWarnings("unused")
public class OmaPlugin extends Plugin {

    private static final String TAG = OmaPlugin.class.getSimpleName();

    /**
     * Defines the HTTP timeout used when fetching a license. One can adjust the HTTP
     * connection timeout by changing this field. The timeout is in milliseconds.
     */
    public static int HTTP_CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Defines the HTTP read timeout used when fetching a license, in milliseconds.
     */
    public static int HTTP_READ_TIMEOUT_MS = 5000;
    /**
     * Decides whether tracks with no DRM configuration at all are accepted, as isTypeSupported
     * shows.
     */
    private final boolean allowClearPlayback;

    /**
     * Creates a new OMA plugin instance that does not allow clear playback.
     */
    public OmaPlugin() {
        this(false);
    }

    /**
     * Creates a new OMA plugin instance.
     *
     * @param allowClearPlayback If true, this plugin will also play unencrypted source.
     */
    public OmaPlugin(boolean allowClearPlayback) {
        this.allowClearPlayback = allowClearPlayback;
    }

    @Override
    protected void register() {
        PlayerSDK.register(new OmaTrackRendererPlugin());
        PlayerSDK.register(Drm.Oma);
        CLLibraryLoader.register("omaplugin");
        UserAgent.register("Oma", "Universal");
        final String keys = "Universal";
        Log.i(TAG, "Registered OMA Plugin version 4.1.4 with keys for: " + keys);
    }

    /**
     * Package-private setters for the public timeout fields. Because the fields are static, a
     * change applies process-wide to every later reader.
     */
    static void setHttpConnectionTimeoutMs(int timeoutMs) {
        HTTP_CONNECTION_TIMEOUT_MS = timeoutMs;
    }

    static void setHttpReadTimeoutMs(int timeoutMs) {
        HTTP_READ_TIMEOUT_MS = timeoutMs;
    }

    /**
     * Deletes all local cached licenses.
     */
    public static void deleteLocalLicenses() {
        // The throwaway manager has no configuration or controller, so it registers nowhere; it
        // exists only to reach the native clearCache.
        new OmaDrmSessionManager(null, null).clearCache();
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage. It
     * returns null only if both are unavailable, since getExternalFilesDir yields null when
     * external storage is not mounted.
     */
    static String getWorkingDirectory() {
        String externalPath = null;
        File dir = PlayerSDK.getContext().getExternalFilesDir(null);
        if (dir != null) {
            externalPath = dir.getAbsolutePath();
        } else {
            File internalDir = PlayerSDK.getContext().getFilesDir();
            if (internalDir != null) {
                externalPath = internalDir.getAbsolutePath();
            }
        }
        return externalPath;
    }


    private class OmaTrackRendererPlugin implements TrackRendererPlugin {

        @NonNull
        @Override
        public TrackRendererBuilder create() {
            return new Builder();
        }

        class Builder implements TrackRendererBuilder {

            /**
             * Created lazily by createRenderer and then reused, so the audio and video renderers
             * from one builder share a single license session.
             */
            private OmaDrmSessionManager drmSessionManager;

            @Override
            public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                if (type != Type.Audio && type != Type.Video) {
                    return false;
                }
                if (drmConfiguration != null) {
                    if (type == Type.Audio) {
                        return drmConfiguration.audioDrm == Drm.Oma;
                    } else {
                        return drmConfiguration.drm == Drm.Oma;
                    }
                }
                return allowClearPlayback;
            }

            @Override
            public boolean isDefault() {
                return true;
            }

            @Nullable
            @Override
            public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
                // Builds a throwaway renderer with no session, handler or listener just to report
                // capabilities; unsupported types give null.
                if (isTypeSupported(type, drmConfiguration)) {
                    switch (type) {
                        case Audio:
                            return createAudioRenderer(context, null, drmConfiguration, null, null);
                        case Video:
                            return createVideoRenderer(context, null, drmConfiguration, null, null);
                    }
                }
                return null;
            }

            @Nullable
            @Override
            public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController controller, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
                if (isTypeSupported(type, drmConfiguration)) {
                    // A manager is built only for a DrmTodayConfiguration, so otherwise the
                    // renderers get no session. The configuration seen first is kept for later
                    // calls on this builder.
                    if (drmSessionManager == null && drmConfiguration != null && drmConfiguration instanceof DrmTodayConfiguration) {
                        drmSessionManager = new OmaDrmSessionManager((DrmTodayConfiguration) drmConfiguration, controller);
                    }
                    switch (type) {
                        case Audio:
                            return new TrackRendererContainer(createAudioRenderer(controller.getContext(), drmSessionManager, drmConfiguration, controller.getMainHandler(), new AudioTrackListener(controller.getPlayerListeners())), null);
                        case Video:
                            return new TrackRendererContainer(createVideoRenderer(controller.getContext(), drmSessionManager, drmConfiguration, controller.getMainHandler(), new VideoTrackListener(controller.getPlayerListeners())), null);
                    }
                }
                return null;
            }

            @NonNull
            private BaseRenderer createAudioRenderer(@NonNull Context context, @Nullable OmaDrmSessionManager drmSessionManager, @Nullable DrmConfiguration drmConfiguration, @Nullable Handler eventHandler, @Nullable AudioTrackListener eventListener) {
                // A missing configuration lets clear samples play without keys; otherwise the
                // configuration's playClearSamplesWithoutKeys flag decides. The video renderer
                // below applies the same rule.
                return new OmaMediaAudioTrackRenderer(
                    new DefaultMediaCodecSelector(),
                    drmSessionManager,
                    drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys,
                    eventHandler,
                    eventListener,
                    AudioCapabilitiesManager.getInstance(context).getAudioCapabilities(),
                    AudioManager.STREAM_MUSIC
                );
            }

            @NonNull
            private BaseRenderer createVideoRenderer(@NonNull Context context, @Nullable OmaDrmSessionManager drmSessionManager, @Nullable DrmConfiguration drmConfiguration, @Nullable Handler eventHandler, @Nullable VideoTrackListener eventListener) {
                return new OmaMediaVideoTrackRenderer(
                    context,
                    new DefaultMediaCodecSelector(),
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    5000L,
                    drmSessionManager,
                    drmConfiguration == null || drmConfiguration.playClearSamplesWithoutKeys,
                    eventHandler, eventListener, 50);
            }
        }
    }
}
