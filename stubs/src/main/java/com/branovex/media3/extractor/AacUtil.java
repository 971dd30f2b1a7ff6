/* Stand-in for the media3 fork's AacUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableBitArray;

/** Reads AAC AudioSpecificConfig data. */
public final class AacUtil {

    private static final int[] SAMPLING_FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** What an AudioSpecificConfig says. */
    public static final class Config {
        public final int sampleRateHz;
        public final int channelCount;
        /** RFC 6381 codec string, e.g. "mp4a.40.2". */
        public final String codecs;

        private Config(int sampleRateHz, int channelCount, String codecs) {
            this.sampleRateHz = sampleRateHz;
            this.channelCount = channelCount;
            this.codecs = codecs;
        }
    }

    private AacUtil() {
    }

    public static Config parseAudioSpecificConfig(byte[] audioSpecificConfig) throws ParserException {
        if (audioSpecificConfig.length < 2) {
            throw ParserException.createForMalformedContainer("AudioSpecificConfig too short", null);
        }
        ParsableBitArray bits = new ParsableBitArray(audioSpecificConfig);
        int audioObjectType = readObjectType(bits);
        int sampleRate = readFrequency(bits);
        int channelConfiguration = bits.readBits(4);
        if (audioObjectType == 5 || audioObjectType == 29) {
            // SBR / PS: the extension sampling rate follows, then the core object type.
            sampleRate = readFrequency(bits);
            audioObjectType = readObjectType(bits);
        }
        // Only configuration 7 is remapped here (to 8 channels); media3 maps every value through a
        // table and rejects reserved ones, so for example 11 gives 7 channels there but 11 here.
        int channelCount = channelConfiguration == 7 ? 8 : channelConfiguration;
        return new Config(sampleRate, channelCount, "mp4a.40." + audioObjectType);
    }

    private static int readObjectType(ParsableBitArray bits) {
        int type = bits.readBits(5);
        return type == 31 ? 32 + bits.readBits(6) : type;
    }

    private static int readFrequency(ParsableBitArray bits) throws ParserException {
        int index = bits.readBits(4);
        if (index == 0xF) {
            return bits.readBits(24);
        }
        if (index >= SAMPLING_FREQUENCIES.length) {
            throw ParserException.createForMalformedContainer("Invalid sampling frequency index", null);
        }
        return SAMPLING_FREQUENCIES[index];
    }
}
