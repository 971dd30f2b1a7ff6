/*
 * Holds IPTV playback settings and, on register, copies them into a new IPTVPlayerPlugin and
 * registers it with PlayerSDK. When playsClearWithExo is true it first registers a
 * ClearTrackRendererPlugin and a controller plugin that gives each PlayerController an
 * IPTVComponent bound to that same player plugin. Settings are copied only during register, so
 * configure them before it runs.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.media3.extractor.ExoDrmUtils;

import java.lang.ref.WeakReference;

public class IPTVPlugin extends Plugin {

    private boolean playsClearWithExo;
    private boolean ignorDataTillVideoKeyframe;
    private IPTVPlayerPlugin playerPlugin;

    private ClearTrackRendererPlugin clearTrackRendererPlugin;
    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private int videoSharedMemorySizeInBytes = 2097152;
    private int audioSharedMemorySizeInBytes = 524288;
    /**
     * Also the starting queue size of IPTVPlayerPlugin.
     */
    public static final int DEFAULT_RTP_QUEUE_SIZE = 2000;
    public static final long DEFAULT_DISCONTINUITY_THRESHOLD = 10000000L;

    private int rtpQueueSizeInPackets;
    private long discontinuityThreshold;
    private @ExoDrmUtils.DrmSystem
    int drmSystem = 0;
    private String licenseUrl = "https://lic.staging.drmtoday.com";

    /**
     * Values are stored without checks and used only when register runs.
     */
    public IPTVPlugin(boolean playsClearWithExo, boolean ignorDataTillVideoKeyframe, int rtpQueueSizeInPackets,long discontinuityThreshold) {
        this.playsClearWithExo = playsClearWithExo;
        this.ignorDataTillVideoKeyframe = ignorDataTillVideoKeyframe;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.discontinuityThreshold = discontinuityThreshold;
    }

    /**
     * Defaults: clear playback on, keyframe gating on, default queue size and threshold.
     */
    public IPTVPlugin() {
        this.playsClearWithExo = true;
        this.rtpQueueSizeInPackets = DEFAULT_RTP_QUEUE_SIZE;
        this.discontinuityThreshold = DEFAULT_DISCONTINUITY_THRESHOLD;
        this.ignorDataTillVideoKeyframe = true;
    }

    /**
     * Returns this for chaining; has no effect on a player plugin already built by register.
     */
    public @NonNull
    IPTVPlugin setDrmSystemInformation(@ExoDrmUtils.DrmSystem int drmSystem, @NonNull String licenseUrl) {
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
        return this;
    }

    @Override
    protected void register() {
        // Each register call builds a fresh player plugin and replaces the previous reference.
        playerPlugin = new IPTVPlayerPlugin(playsClearWithExo);
        playerPlugin.setRtpQueueSizeInPackets(rtpQueueSizeInPackets);
        playerPlugin.setDiscontiniuityThreshold(discontinuityThreshold);
        playerPlugin.setIgnoreDataTillVideoKeyframe(ignorDataTillVideoKeyframe);
        playerPlugin.setDrmSystemInformation(drmSystem, licenseUrl);
        if (playsClearWithExo) {
            this.clearTrackRendererPlugin = new ClearTrackRendererPlugin();

            PlayerSDK.register(clearTrackRendererPlugin);
            // Shares the player plugin created above.
            PlayerSDK.register(new IPTVPlugin.ControllerPlugin(playerPlugin));
        }
        // Registered in both cases, after the clear-playback plugins.
        PlayerSDK.register(playerPlugin);

    }

    /**
     * Holds the player plugin only weakly, so this controller plugin alone does not keep it
     * reachable.
     */
    private static final class ControllerPlugin implements PlayerControllerPlugin {

        private WeakReference<IPTVPlayerPlugin> iptvPlayerPlugin;

        public ControllerPlugin(@NonNull IPTVPlayerPlugin iptvPlayerPlugin) {
            this.iptvPlayerPlugin = new WeakReference<>(iptvPlayerPlugin);
        }

        @Override
        public @Nullable
        Component create(@NonNull PlayerController playerController) {
            // Builds a new component for every controller.
            return new IPTVComponent(iptvPlayerPlugin.get());
        }
    }

    public @Override
    @NonNull
    String getId() {
        // Identifier string for this plugin.
        return "clear-iptv";
    }
}
