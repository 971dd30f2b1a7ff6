/*
 * Supplies the default renderers for audio and video tracks that carry no DRM configuration. The
 * plugin hands out a Builder, and the player asks that Builder whether a track type and DRM pair
 * is supported before it asks for capabilities or a renderer. Both the capability query and the
 * real renderer creation go through the same two private factory methods. A null controller makes
 * those methods fall back to PlayerSDK defaults, and a present controller supplies its config,
 * listeners, codec selector and playback looper.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.media3.common.audio.AudioProcessor;
import com.branovex.media3.exoplayer.RendererCapabilities;
import com.branovex.media3.exoplayer.audio.AudioMismatchListener;
import com.branovex.media3.exoplayer.audio.AudioRendererEventListener;
import com.branovex.media3.exoplayer.audio.DefaultAudioSink;
import com.branovex.media3.exoplayer.audio.MediaCodecAudioRenderer;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecSelector;
import com.branovex.media3.exoplayer.video.VideoRendererEventListener;
import com.branovex.utils.Codecs;

/**
 * Renderer plugin for clear (unencrypted) audio and video tracks.
 */
public class ClearTrackRendererPlugin implements TrackRendererPlugin {

    @Override
    @NonNull
    public TrackRendererBuilder create() {
        // A new Builder is returned on every call, and the Builder keeps no state of its own.
        return new Builder();
    }

    class Builder implements TrackRendererBuilder {

        @Override
        public boolean isTypeSupported(@NonNull Type target, @Nullable DrmConfiguration drmConfiguration) {
            // Only a null DRM configuration qualifies, so any track with DRM settings is left to a
            // DRM-capable builder such as the Clearkey one.
            return (Type.Audio == target || Type.Video == target) && drmConfiguration == null;
        }

        @Override
        public boolean isDefault() {
            // Marks this builder as a default choice for supported types, unlike the Clearkey
            // builder, which returns false.
            return true;
        }

        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type target, @Nullable DrmConfiguration drmConfiguration) {
            // The same check as createRenderer, so capabilities are only reported for clear audio
            // or video tracks; any other case falls through to null.
            if (isTypeSupported(target, drmConfiguration)) {
                switch (target) {
                    case Audio:
                        // A full renderer is built only to serve as a RendererCapabilities object.
                        // It gets no handler, listener or controller, so it uses the default codec
                        // selector, the PlayerSDK decoder-fallback defaults and feed yield left
                        // enabled.
                        return createAudioRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
                    case Video:
                        return createVideoRenderer(context, new DefaultMediaCodecSelector(), null, null, null);
                }
            }
            return null;
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type target, @NonNull PlayerController controller, @Nullable DrmConfiguration drmConfiguration) {

            // Unsupported combinations return null, for example a video track with a non-null DRM
            // configuration.
            if (isTypeSupported(target, drmConfiguration)) {
                switch (target) {
                    case Audio:
                        // Events are posted on a Handler bound to the player looper, and the
                        // listener forwards them to the controller's player listeners. The
                        // renderer is wrapped with a null second container argument.
                        final MediaCodecAudioRenderer audioRenderer = createAudioRenderer(controller.getContext(), controller.getMediaCodecSelector(), new Handler(controller.getPlayerLooper()), new AudioTrackListener(controller.getPlayerListeners()), controller);
                        return new TrackRendererContainer(audioRenderer, null);
                    case Video:
                        final ExtendedMediaCodecVideoTrackRenderer videoRenderer = createVideoRenderer(controller.getContext(), controller.getMediaCodecSelector(), new Handler(controller.getPlayerLooper()), new VideoTrackListener(controller.getPlayerListeners()), controller);
                        return new TrackRendererContainer(videoRenderer, null);
                }

            }
            return null;
        }

        @NonNull
        private MediaCodecAudioRenderer createAudioRenderer(@NonNull Context context,
                                                            @NonNull MediaCodecSelector mediaCodecSelector,
                                                            @Nullable Handler eventHandler,
                                                            @Nullable AudioRendererEventListener eventListener,
                                                            @Nullable PlayerController playerController) {

            // These defaults apply when no controller is given, which is the capability-query
            // path. Feed yield then stays enabled and no mismatch listener or buffer size provider
            // is installed.
            PlayerConfig playerConfig = null;
            AudioMismatchListener audioMismatchListener = null;
            AudioTrackBufferSizeProvider audioTrackBufferSizeProvider = null;
            boolean bufferEnabled = true;
            if (playerController != null) {
                playerConfig = playerController.getPlayerConfig();
                audioMismatchListener = playerController.getAudioMismatchListener();
                audioTrackBufferSizeProvider = playerController.getAudioTrackBufferSizeProvider();
                // The audio feed-yield flag is read only when both the config and its buffer
                // configuration exist; otherwise it stays true.
                if (playerConfig != null && playerConfig.bufferConfiguration != null) {
                    bufferEnabled = playerConfig.bufferConfiguration.audioFeedYieldEnabled;
                }
            }

            // Audio sink used by the renderer
            final DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder()
                    .setAudioCapabilities(AudioCapabilitiesManager.getInstance(context).getAudioCapabilities())
                    .setAudioProcessors(new AudioProcessor[0])
                    .setAudioMismatchListener(audioMismatchListener);

            if (audioTrackBufferSizeProvider != null) {
                // The provider's getBufferSizeInBytes is plugged in as the sink's buffer-size
                // callback only when the controller supplies one; otherwise the sink keeps its own
                // sizing.
                builder.setAudioTrackBufferSizeProvider(audioTrackBufferSizeProvider::getBufferSizeInBytes);
            }

            // Decoder fallback comes from the player config when there is one, and from the
            // PlayerSDK-wide default otherwise.
            MediaCodecAudioRenderer renderer = new MediaCodecAudioRenderer(context, Codecs.createAudioCodecAdapterFactory(), mediaCodecSelector,
                    playerConfig == null ? PlayerSDK.ENABLE_AUDIO_DECODER_FALLBACK : playerConfig.audioDecoderFallback,
                    eventHandler, eventListener,
                    builder.build());

            // Applied after construction, so the config flag, or true by default, decides whether
            // the renderer yields while feeding input.
            renderer.experimental_setFeedYieldEnabled(bufferEnabled);
            return renderer;
        }

        @NonNull
        private ExtendedMediaCodecVideoTrackRenderer createVideoRenderer(@NonNull Context context,
                                                                         @NonNull MediaCodecSelector mediaCodecSelector,
                                                                         @Nullable Handler eventHandler,
                                                                         @Nullable VideoRendererEventListener eventListener,
                                                                         @Nullable PlayerController playerController) {
            // Black-screen-on-dispose is off, and feed yield is on, unless a player config says
            // otherwise.
            boolean pushBlackScreenOnDispose = false;
            PlayerConfig playerConfig = null;
            boolean bufferEnabled = true;
            if (playerController != null) {
                playerConfig = playerController.getPlayerConfig();
                if (playerConfig != null) {
                    pushBlackScreenOnDispose = playerConfig.pushBlackScreenOnDispose;
                    if (playerConfig.bufferConfiguration != null) {
                        bufferEnabled = playerConfig.bufferConfiguration.videoFeedYieldEnabled;
                    }
                }
            }
            // Both the video-decoder and the unsecure-decoder fallback flags come from the config
            // when present, and from the PlayerSDK constants otherwise. The dropped-frame
            // notification count always comes from PlayerSDK.
            final ExtendedMediaCodecVideoTrackRenderer renderer = new ExtendedMediaCodecVideoTrackRenderer(context, Codecs.createVideoCodecAdapterFactory(), mediaCodecSelector, 5000L,
                    eventHandler, eventListener, PlayerSDK.DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY, pushBlackScreenOnDispose,
                    playerConfig == null ? PlayerSDK.ENABLE_VIDEO_DECODER_FALLBACK : playerConfig.videoDecoderFallback,
                    playerConfig == null ? PlayerSDK.ENABLE_UNSECURE_DECODER_FALLBACK : playerConfig.unsecureDecoderFallback);
            // Same post-construction step as for audio, but driven by the video feed-yield flag.
            renderer.experimental_setFeedYieldEnabled(bufferEnabled);
            return renderer;
        }


    }
}
