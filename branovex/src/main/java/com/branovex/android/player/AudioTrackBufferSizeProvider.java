/*
 * Lets the host choose the AudioTrack buffer size. getBufferSizeInBytes receives the platform
 * minimum and the track's output mode, encoding, channel count, sample rate, bitrate and highest
 * playback speed, and returns the size in bytes to use. The OutputMode and Encoding annotations
 * are source-only markers on those int parameters, and the constants below list the values those
 * parameters take. Most encodings are taken directly from android.media.AudioFormat, while a few
 * carry fixed literals of their own, so implementations should compare against these constants
 * rather than assume platform values.
 */
package com.branovex.android.player;

import android.media.AudioFormat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface AudioTrackBufferSizeProvider {

    /**
     * minBufferSizeInBytes is the lower bound to build on. Playback speed scales how fast the
     * buffer drains: at a maxAudioTrackPlaybackSpeed of 2.0, a buffer that holds 500 ms of audio
     * at normal speed lasts about 250 ms. bitrate gives the data rate for compressed output, where
     * sample rate and channel count alone do not fix it. outputMode tells PCM, offload and
     * passthrough apart, since each of these sends differently shaped data to the sink.
     */
    int getBufferSizeInBytes(int minBufferSizeInBytes,
                             @OutputMode int outputMode,
                             @Encoding int encoding,
                             int maxAudioChannelCount,
                             int sampleRate,
                             int bitrate,
                             double maxAudioTrackPlaybackSpeed);

    /**
     * The type of output used to play a track.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.TYPE_USE)
    public @interface OutputMode {
    }

    /**
     * The audio encoding of a track.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.TYPE_USE)
    public @interface Encoding {
    }

    /**
     * Normal PCM output.
     */
    int OUTPUT_MODE_PCM = 0;
    /**
     * Audio offload output.
     */
    int OUTPUT_MODE_OFFLOAD = 1;
    /**
     * Compressed output, where the compressed audio is written directly to the audio sink.
     */
    int OUTPUT_MODE_PASSTHROUGH = 2;

    /**
     * Invalid audio encoding.
     */
    int ENCODING_INVALID = 0;
    /**
     * PCM audio with unsigned 8 bits per sample.
     */
    int ENCODING_PCM_8BIT = AudioFormat.ENCODING_PCM_8BIT;
    /**
     * PCM audio with signed 16 bits per sample.
     */
    int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * PCM audio with 16 bits per sample in big endian order.
     */
    int ENCODING_PCM_16BIT_BIG_ENDIAN = 0x10000000;
    /**
     * PCM audio with signed 24 bits per sample.
     */
    int ENCODING_PCM_24BIT = 0x20000000;
    /**
     * PCM audio with signed 32 bits per sample.
     */
    int ENCODING_PCM_32BIT = 0x30000000;
    /**
     * PCM audio with float 32 bits per sample.
     */
    int ENCODING_PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT;
    /**
     * See {@link AudioFormat#ENCODING_MP3}.
     */
    int ENCODING_MP3 = AudioFormat.ENCODING_MP3; // Value is 9.
    /**
     * See {@link AudioFormat#ENCODING_AAC_LC}.
     */
    int ENCODING_AAC_LC = AudioFormat.ENCODING_AAC_LC; // Value is 10.
    /**
     * See {@link AudioFormat#ENCODING_AAC_HE_V1}.
     */
    int ENCODING_AAC_HE_V1 = AudioFormat.ENCODING_AAC_HE_V1; // Value is 11.
    /**
     * See {@link AudioFormat#ENCODING_AAC_HE_V2}.
     */
    int ENCODING_AAC_HE_V2 = AudioFormat.ENCODING_AAC_HE_V2; // Value is 12.
    /**
     * See {@link AudioFormat#ENCODING_AAC_XHE}.
     */
    int ENCODING_AAC_XHE = AudioFormat.ENCODING_AAC_XHE;  // Value is 16

    /**
     * Maps to the platform AAC ELD encoding, like the AAC entries above.
     */
    int ENCODING_AAC_ELD = AudioFormat.ENCODING_AAC_ELD;  // Value is 15

    /**
     * Uses a literal in the same style as the big-endian, 24-bit and 32-bit PCM entries. An
     * implementation must match it against this constant, because no AudioFormat field is used for
     * it here.
     */
    int ENCODING_AAC_ER_BSAC = 0x40000000;
    /**
     * See {@link AudioFormat#ENCODING_AC3}.
     */
    int ENCODING_AC3 = AudioFormat.ENCODING_AC3; // Value is 5.
    /**
     * See {@link AudioFormat#ENCODING_E_AC3}.
     */
    int ENCODING_E_AC3 = AudioFormat.ENCODING_E_AC3; // Value is 6.
    /**
     * See {@link AudioFormat#ENCODING_E_AC3_JOC}.
     */
    int ENCODING_E_AC3_JOC = AudioFormat.ENCODING_E_AC3_JOC; // Value is 18.
    /**
     * See {@link AudioFormat#ENCODING_AC4}.
     */
    int ENCODING_AC4 = AudioFormat.ENCODING_AC4; // Value is 17.
    /**
     * See {@link AudioFormat#ENCODING_DTS}.
     */
    int ENCODING_DTS = AudioFormat.ENCODING_DTS; // Value is 7.
    /**
     * See {@link AudioFormat#ENCODING_DTS_HD}.
     */
    int ENCODING_DTS_HD = AudioFormat.ENCODING_DTS_HD; // Value is 8.

    /**
     * See {@link AudioFormat#ENCODING_DOLBY_TRUEHD}.
     */
    int ENCODING_DOLBY_TRUEHD = AudioFormat.ENCODING_DOLBY_TRUEHD;

    /**
     * See {@link AudioFormat#ENCODING_OPUS}.
     */
    int ENCODING_OPUS = AudioFormat.ENCODING_OPUS;

    /**
     * See {@link AudioFormat#ENCODING_DTS_UHD_P2}.
     */
    int ENCODING_DTS_UHD_P2 = AudioFormat.ENCODING_DTS_UHD_P2;

}
