/*
 * Provides central lookup tables and helpers for codecs. Codec strings map to display names and to
 * media MIME types, and MIME types map to audio encoding constants. Codec adapter factories are
 * built from PlayerSDK's global settings. The maps and sets are public, static and mutable, so
 * other code can add to them at any time, and HashMap and TreeSet give no thread safety of their
 * own. Lookups are exact and case-sensitive, except in isAudioCodec, which trims and lowercases
 * each entry.
 */
package com.branovex.utils;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.DefaultVideoCodecAdapterFactory;
import com.branovex.media3.common.C;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.exoplayer.mediacodec.DefaultMediaCodecAdapterFactory;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility class to map codec ids to user-friendly names.
 */
public class Codecs {

    /**
     * Keys are codec strings as they appear in a manifest; getCodecName falls back to the raw
     * string for any key missing here.
     */
    public static final Map<String, String> CODEC_NAMES = new HashMap<>();
    static {
        CODEC_NAMES.put("mp4a.40.2","AAC");
        CODEC_NAMES.put("mp4a.40.5","HE-AAC");
        CODEC_NAMES.put("mp4a.40.29","HE-AACv2");
        CODEC_NAMES.put("ec-3","Dolby Enhanced AC-3");
        CODEC_NAMES.put("ac-3","AC-3");
        CODEC_NAMES.put("mlpa","Dolby TrueHD");
        CODEC_NAMES.put("dtsc","DTS Digital Surround");// core
        CODEC_NAMES.put("dtsh","DTS-HD Master Audio");// DTS-HD
        CODEC_NAMES.put("dtse","DTS Express");// low bitrate non-core
        CODEC_NAMES.put("dtsl","DTS-HD Lossless");// DTS-HD xll
        CODEC_NAMES.put("avc1.42X00B","H.264 Constrained Baseline 1.1");
        CODEC_NAMES.put("avc1.42X00C","H.264 Constrained Baseline 1.2");
        CODEC_NAMES.put("avc1.42X00D","H.264 Constrained Baseline 1.3");
        CODEC_NAMES.put("avc1.42X014","H.264 Constrained Baseline 2.0");
        CODEC_NAMES.put("avc1.42X015","H.264 Constrained Baseline 2.1");
        CODEC_NAMES.put("avc1.42X016","H.264 Constrained Baseline 2.2");
        CODEC_NAMES.put("avc1.42X01E","H.264 Constrained Baseline 3.0");
        CODEC_NAMES.put("avc1.4DY00B","H.264 Progressive Main 1.1");
        CODEC_NAMES.put("avc1.4DY00C","H.264 Progressive Main 1.2");
        CODEC_NAMES.put("avc1.4DY00D","H.264 Progressive Main 1.3");
        CODEC_NAMES.put("avc1.4DY014","H.264 Progressive Main 2.0");
        CODEC_NAMES.put("avc1.4DY015","H.264 Progressive Main 2.1");
        CODEC_NAMES.put("avc1.4DY016","H.264 Progressive Main 2.2");
        CODEC_NAMES.put("avc1.4DY01E","H.264 Progressive Main 3.0");
        CODEC_NAMES.put("avc1.64Y00B","H.264 Progressive High 1.1");
        CODEC_NAMES.put("avc1.64Y00C","H.264 Progressive High 1.2");
        CODEC_NAMES.put("avc1.64Y00D","H.264 Progressive High 1.3");
        CODEC_NAMES.put("avc1.64Y014","H.264 Progressive High 2.0");
        CODEC_NAMES.put("avc1.64Y015","H.264 Progressive High 2.1");
        CODEC_NAMES.put("avc1.64Y016","H.264 Progressive High 2.2");
        CODEC_NAMES.put("avc1.64Y01E","H.264 Progressive High 3.0");
        CODEC_NAMES.put("avc1.64Y01F","H.264 Progressive High 3.1");
        CODEC_NAMES.put("avc1.64Y028","H.264 Progressive High 4.0");
    }

    /**
     * Many-to-one: the three mp4a keys all map to MimeTypes.AUDIO_AAC, and dtsc and dtse share
     * MimeTypes.AUDIO_DTS, so the map cannot be inverted to recover a codec string.
     */
    public static final Map<String, String> DASH_CODEC_TO_EXOPLAYER_MIMETYPE = new HashMap<>();
    static {
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.2",MimeTypes.AUDIO_AAC);// AAC
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.5",MimeTypes.AUDIO_AAC);// HE-AAC
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.29",MimeTypes.AUDIO_AAC);// HE-AACv2
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ec-3",MimeTypes.AUDIO_E_AC3);// Dolby Enhanced AC-3
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ac-3",MimeTypes.AUDIO_AC3);// Dolby AC-3
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mlpa",MimeTypes.AUDIO_TRUEHD);// Dolby TrueHD
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsc",MimeTypes.AUDIO_DTS);// DTS
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsh",MimeTypes.AUDIO_DTS_HD); // DTS-HD
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtse",MimeTypes.AUDIO_DTS);// DTS Express low bitrate non-core
        DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsl",MimeTypes.AUDIO_DTS_HD); // DTS-HD Lossless
    }

    /**
     * Exact lookup: "ec-3" gives "Dolby Enhanced AC-3", while "EC-3" or an unknown string comes
     * back unchanged, and null returns null.
     */
    public static String getCodecName(String codec) {
        final String s = CODEC_NAMES.get(codec);
        if (s == null) {
            return codec;
        }
        return s;
    }

    /**
     * Returns an appropriate encoding constant which should be
     * used for decoding data of <b>mimeType</b>.
     *
     * @param mimeType the mimeType to check.
     * @return one of {@link C#ENCODING_INVALID}, {@link C#ENCODING_AC3},
     *   {@link C#ENCODING_E_AC3}, {@link C#ENCODING_DTS},
     *   {@link C#ENCODING_DTS_HD}
     */
    public static int getEncodingForMimeType(final String mimeType) {
        // A null mimeType throws NullPointerException from the string switch. AAC and TrueHD MIME
        // types fall to the default and give ENCODING_INVALID.
        switch (mimeType) {
            case MimeTypes.AUDIO_AC3:
                return C.ENCODING_AC3;
            case MimeTypes.AUDIO_E_AC3:
                return C.ENCODING_E_AC3;
            case MimeTypes.AUDIO_DTS:
                return C.ENCODING_DTS;
            case MimeTypes.AUDIO_DTS_HD:
                return C.ENCODING_DTS_HD;
            default:
                return C.ENCODING_INVALID;
        }
    }

    /**
     * Both sets start empty here; TreeSet keeps entries in natural string order and rejects null.
     */
    public static final Set<String> UNSUPPORTED_AUDIO_CODECS = new TreeSet<>();

    public static final Set<String> PLUGIN_DECODER_SUPPORT = new TreeSet<>();

    public static boolean isAudioCodec(String str) {
        // Handles codec lists such as "somecodec, MP4A.40.2": each comma-separated entry is
        // trimmed and lowercased, the second entry matches, and the result is true.
        if (str == null || str.trim().isEmpty()) return false;
        String[] multipleValues = str.split(",");
        for (String value : multipleValues) {
            value = value.trim().toLowerCase();
            switch (value) {
                case "mp4a.40.2":
                case "mp4a.40.5":
                case "mp4a.40.29":
                case "ec-3":
                case "ac-3":
                case "mlpa":
                case "dtsc":
                case "dtsh":
                case "dtse":
                case "dtsl":
                    // The accepted strings are exactly the keys of
                    // DASH_CODEC_TO_EXOPLAYER_MIMETYPE; a codec added to that map is not
                    // recognised here unless it is added to this list too.
                    return true;
            }
        }
        return false;
    }

    public static MediaCodecAdapter.Factory createAudioCodecAdapterFactory() {
        // A new factory is built on each call. Buffer mode 1 forces the asynchronous adapter, 0
        // forces the synchronous one, and any other value leaves the factory's own default choice.
        DefaultMediaCodecAdapterFactory codecAdapterFactory = new DefaultMediaCodecAdapterFactory();
        if(PlayerSDK.AUDIO_CODEC_BUFFER_MODE == 1) {
            codecAdapterFactory.forceEnableAsynchronous();
        } else if(PlayerSDK.AUDIO_CODEC_BUFFER_MODE == 0) {
            codecAdapterFactory.forceDisableAsynchronous();
        }
        // Applied in every buffer mode, including the default one.
        codecAdapterFactory.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(PlayerSDK.ENABLE_AUDIO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING);
        return codecAdapterFactory;
    }

    public static MediaCodecAdapter.Factory createVideoCodecAdapterFactory() {
        // A configured factory is returned as the same shared instance on every call; a new
        // default factory is built only when none is configured.
        if(PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY != null) {
            return PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY;
        }
        return new DefaultVideoCodecAdapterFactory();
    }
}
