/*
 * Provides the shared MediaCodec-based path for building audio and video renderers, leaving DRM
 * support to subclasses through isTypeSupported, createSessionManager and
 * maybeRegisterSessionManager. Every public entry point first asks isTypeSupported and returns
 * null when it refuses, and only Audio and Video ever produce a renderer. createRenderer is the
 * full path: it builds a license manager from the player controller's listeners and network
 * settings, lets the subclass register it, then builds the renderer with the controller's codec
 * selector, a handler on the player looper and listener adapters. getRendererCapabilities builds
 * an unattached renderer with SDK defaults only to query capabilities.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.drm.DrmHdcpListener;
import com.branovex.android.drm.DrmLicenseManager;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.network.NetworkConfiguration;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.network.ResponseModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.media3.common.audio.AudioProcessor;
import com.branovex.media3.exoplayer.BaseRenderer;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.audio.AudioMismatchListener;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.audio.DefaultAudioSink;
import com.branovex.media3.exoplayer.audio.MediaCodecAudioRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;
import com.branovex.utils.Codecs;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

abstract class MediaCodecTrackRendererBuilder implements TrackRendererPlugin.TrackRendererBuilder {

    /**
     * Called by createRenderer after the license manager is created and before the renderer is
     * built. It is the only step that hands the manager on, since the renderers below are not
     * given it.
     */
    protected abstract void maybeRegisterSessionManager(@NonNull PlayerController playerController, @NonNull DrmLicenseManager drmLicenseManager) throws BranovexPlayerException;

    @Nullable
    @Override
    public DrmLicenseManager createDrmLicenseManager(@NonNull Context context, @NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration,
        @Nullable ConfigurationProvider configurationProvider, @Nullable SSLSocketFactory sslSocketFactory,
        @NonNull DataSourceFactory dataSourceFactory, @NonNull NetworkConfiguration networkConfiguration, @NonNull final List<RequestModifier> requestModifiers,
        @NonNull final List<ResponseModifier> responseModifiers) throws BranovexPlayerException {
        if (!isTypeSupported(type, drmConfiguration)) {
            return null;
        }

        // No player controller exists here, so the DRM event and HDCP listeners are null;
        // everything else comes from the caller.
        return createSessionManager(drmConfiguration, type, null, null, configurationProvider, sslSocketFactory, dataSourceFactory, networkConfiguration,
            requestModifiers, responseModifiers);
    }

    @Nullable
    @Override
    public RendererCapabilities getRendererCapabilities(@NonNull final Context context, @NonNull final TrackRendererPlugin.Type type, @Nullable final DrmConfiguration drmConfiguration) throws BranovexPlayerException {

        if (!isTypeSupported(type, drmConfiguration)) {
            return null;
        }

        // The renderer is built with a fresh DefaultMediaCodecSelector and without a handler,
        // listener or controller, so it reflects SDK defaults rather than any player's
        // configuration: feed yield on and the PlayerSDK fallback flags.
        switch (type) {
            case Audio:
                return createAudioRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
            case Video:
                return createVideoRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
            // Any other supported type still yields null here.
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public TrackRendererPlugin.TrackRendererContainer createRenderer(@NonNull TrackRendererPlugin.Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        if (!isTypeSupported(type, drmConfiguration)) {
            return null;
        }

        // Created for every supported type, even when drmConfiguration is null; the subclass
        // decides what that means. A BranovexPlayerException from here or from registration aborts
        // the call before any renderer exists.
        final DrmLicenseManager drmLicenseManager = createSessionManager(drmConfiguration, type, playerController.getDrmEventListener(), playerController.getDrmHdcpListener(),
            playerController.getConfigurationProvider(), playerController.getSSLSocketFactory(), playerController.getDataSourceFactory(), playerController.getNetworkConfiguration(),
            playerController.getRequestModifiers(), playerController.getResponseModifiers());

        maybeRegisterSessionManager(playerController, drmLicenseManager);

        switch (type) {
            case Audio:
                // The handler is bound to the player looper, so renderer events are posted to that
                // looper's thread. The listener adapter is given the controller's player
                // listeners, and the container's second argument is null.
                return new TrackRendererPlugin.TrackRendererContainer(createAudioRenderer(playerController.getContext(), playerController.getMediaCodecSelector(), new Handler(playerController.getPlayerLooper()),
                    new AudioTrackListener(playerController.getPlayerListeners()), playerController), null);
            case Video:
                return new TrackRendererPlugin.TrackRendererContainer(createVideoRenderer(playerController.getContext(), playerController.getMediaCodecSelector(), new Handler(playerController.getPlayerLooper()),
                    new VideoTrackListener(playerController.getPlayerListeners()), playerController), null);
            default:
                return null;
        }
    }

    @NonNull
    private BaseRenderer createAudioRenderer(@NonNull final Context context, @NonNull final MediaCodecSelector mediaCodecSelector,
        @Nullable final Handler eventHandler, @Nullable final AudioRendererEventListener eventListener, @Nullable final PlayerController playerController) {
        // Without a controller or config, these stay null and the SDK fallback constant is used
        // below. Feed yield defaults to enabled and is turned off only by a buffer configuration
        // whose audioFeedYieldEnabled is false.
        PlayerConfig playerConfig = null;
        AudioMismatchListener audioMismatchListener = null;
        AudioTrackBufferSizeProvider audioTrackBufferSizeProvider = null;

        boolean isFeedYieldEnabled = true;
        if (playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            audioMismatchListener = playerController.getAudioMismatchListener();
            audioTrackBufferSizeProvider = playerController.getAudioTrackBufferSizeProvider();

            if(playerConfig != null && playerConfig.bufferConfiguration != null) {
                isFeedYieldEnabled = playerConfig.bufferConfiguration.audioFeedYieldEnabled;
            }
        }

        // The empty processor array gives the sink no audio processors, and the mismatch listener
        // may be null when no controller supplies one.
        final DefaultAudioSink.Builder audioSinkBuilder = new DefaultAudioSink.Builder()
            .setAudioCapabilities(AudioCapabilitiesManager.getInstance(context).getAudioCapabilities())
            .setAudioProcessors(new AudioProcessor[0])
            .setAudioMismatchListener(audioMismatchListener);

        // Installed only when a provider exists; otherwise the sink builder keeps its own buffer
        // sizing. The method reference adapts the provider to the sink's callback.
        if(null != audioTrackBufferSizeProvider) {
            audioSinkBuilder.setAudioTrackBufferSizeProvider(audioTrackBufferSizeProvider::getBufferSizeInBytes);
        }

        final MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(
            context,
            Codecs.createAudioCodecAdapterFactory(),
            mediaCodecSelector,
            playerConfig == null ? PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK : playerConfig.audioDecoderFallback,
            eventHandler,
            eventListener,
            audioSinkBuilder.build());

        audioRenderer.experimental_setFeedYieldEnabled(isFeedYieldEnabled);

        return audioRenderer;
    }

    @NonNull
    private BaseRenderer createVideoRenderer(@NonNull final Context context, @NonNull final MediaCodecSelector mediaCodecSelector,
        @Nullable final Handler eventHandler, @Nullable final VideoRendererEventListener eventListener, @Nullable final PlayerController playerController) {
        // Both defaults hold when there is no controller. A controller with a config supplies
        // pushBlackScreenOnDispose, and videoFeedYieldEnabled as well if the config has a buffer
        // configuration.
        boolean renderBlackScreenOnReset = false;
        boolean isFeedYieldEnabled = true;

        PlayerConfig playerConfig = null;
        if (playerController != null) {
            playerConfig = playerController.getPlayerConfig();
            if(playerConfig != null) {
                renderBlackScreenOnReset = playerConfig.pushBlackScreenOnDispose;
                if(playerConfig.bufferConfiguration != null) {
                    isFeedYieldEnabled = playerConfig.bufferConfiguration.videoFeedYieldEnabled;
                }
            }
        }

        // Each decoder fallback argument comes from the player config when one exists and from the
        // matching PlayerSDK constant otherwise. The capabilities renderer therefore always uses
        // the SDK constants.
        final ExtendedMediaCodecVideoTrackRenderer videoRenderer = new ExtendedMediaCodecVideoTrackRenderer(context,
            Codecs.createVideoCodecAdapterFactory(),
            mediaCodecSelector,
            5000L,
            eventHandler,
            eventListener,
            PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY,
            renderBlackScreenOnReset,
            playerConfig == null ? PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK : playerConfig.videoDecoderFallback,
            playerConfig == null ? PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK : playerConfig.unsecureDecoderFallback);

        videoRenderer.experimental_setFeedYieldEnabled(isFeedYieldEnabled);

        return videoRenderer;
    }

    @NonNull
    protected abstract DrmLicenseManager createSessionManager(@Nullable final DrmConfiguration drmConfiguration, final TrackRendererPlugin.Type type,
        @Nullable final DrmEventListener drmEventListener, @Nullable final DrmHdcpListener drmHdcpListener,
        @Nullable final ConfigurationProvider configurationProvider, @Nullable final SSLSocketFactory sslSocketFactory,
        @NonNull final DataSourceFactory dataSourceFactory, @NonNull final NetworkConfiguration networkConfiguration,
        @NonNull final List<RequestModifier> requestModifiers, @NonNull final List<ResponseModifier> responseModifiers) throws BranovexPlayerException;

    /**
     * Compares against the running device's SDK level. For example, with expectedMinimumApi 23 on
     * a device at level 21 it throws with the message "Expected Android API 23 but found 21",
     * while an expected level of 21 or lower passes.
     */
    void checkApiLevel(int expectedMinimumApi) throws BranovexPlayerException {
        if(Build.VERSION.SDK_INT < expectedMinimumApi) {
            throw new BranovexPlayerException(2, 12, "Expected Android API " + expectedMinimumApi + " but found " + Build.VERSION.SDK_INT, null);
        }
    }

    @Override
    public abstract boolean isTypeSupported(@NonNull TrackRendererPlugin.Type type, @Nullable DrmConfiguration drmConfiguration);

    @Override
    public abstract boolean isDefault();
}
