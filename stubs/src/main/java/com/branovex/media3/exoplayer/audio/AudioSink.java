/* Stand-in for the media3 fork's AudioSink (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.audio;

import com.branovex.media3.common.Format;

/** Where decoded audio goes (nothing is played here); only its exceptions are used. */
public interface AudioSink {

    /** The sink could not be configured for a format. */
    final class ConfigurationException extends Exception {
        public final Format format;

        public ConfigurationException(String message, Format format) {
            super(message);
            this.format = format;
        }
    }

    /** The audio track could not be created. */
    final class InitializationException extends Exception {
        public final int audioTrackState;
        public final boolean isRecoverable;
        public final Format format;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize,
                Format format, boolean isRecoverable, Exception audioTrackException) {
            super("AudioTrack init failed " + audioTrackState + " Config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")", audioTrackException);
            this.audioTrackState = audioTrackState;
            this.isRecoverable = isRecoverable;
            this.format = format;
        }
    }

    /** Writing to the audio track failed. */
    final class WriteException extends Exception {
        public final int errorCode;
        public final boolean isRecoverable;
        public final Format format;

        public WriteException(int errorCode, Format format, boolean isRecoverable) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
            this.isRecoverable = isRecoverable;
            this.format = format;
        }
    }
}
