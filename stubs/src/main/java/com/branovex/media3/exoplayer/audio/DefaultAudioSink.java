/* Stand-in for the media3 fork's DefaultAudioSink (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import androidx.annotation.Nullable;

/** The audio sink; here it only keeps its settings. */
public final class DefaultAudioSink implements AudioSink {

    /** Gives the audio track buffer size for a configuration. */
    public interface AudioTrackBufferSizeProvider {
        int getBufferSizeInBytes(int minBufferSizeInBytes, int encoding, int outputMode, int pcmFrameSize,
                int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed);
    }

    /** Builds sinks. */
    public static final class Builder {
        private AudioCapabilities audioCapabilities = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
        @Nullable private AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;
        @Nullable private AudioMismatchListener audioMismatchListener;

        public Builder() {
        }

        public Builder setAudioCapabilities(AudioCapabilities audioCapabilities) {
            this.audioCapabilities = audioCapabilities;
            return this;
        }

        public Builder setAudioTrackBufferSizeProvider(AudioTrackBufferSizeProvider audioTrackBufferSizeProvider) {
            this.audioTrackBufferSizeProvider = audioTrackBufferSizeProvider;
            return this;
        }

        /** Fork addition. */
        public Builder setAudioMismatchListener(@Nullable AudioMismatchListener audioMismatchListener) {
            this.audioMismatchListener = audioMismatchListener;
            return this;
        }

        /** No audio is processed here: the processors are not used. */
        public Builder setAudioProcessors(com.branovex.media3.common.audio.AudioProcessor[] audioProcessors) {
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(this);
        }
    }

    public final AudioCapabilities audioCapabilities;
    @Nullable public final AudioTrackBufferSizeProvider audioTrackBufferSizeProvider;
    @Nullable public final AudioMismatchListener audioMismatchListener;

    private DefaultAudioSink(Builder builder) {
        this.audioCapabilities = builder.audioCapabilities;
        this.audioTrackBufferSizeProvider = builder.audioTrackBufferSizeProvider;
        this.audioMismatchListener = builder.audioMismatchListener;
    }
}
