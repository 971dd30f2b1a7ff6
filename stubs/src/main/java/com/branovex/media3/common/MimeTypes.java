/* Stand-in for the media3 fork's MimeTypes (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Locale;

/** MIME type constants and the mapping of MIME types and codec strings to track types. */
public final class MimeTypes {

    public static final String BASE_TYPE_VIDEO = "video";
    public static final String BASE_TYPE_AUDIO = "audio";
    public static final String BASE_TYPE_TEXT = "text";
    public static final String BASE_TYPE_IMAGE = "image";
    public static final String BASE_TYPE_APPLICATION = "application";

    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_WEBM = "video/webm";
    public static final String VIDEO_H263 = "video/3gpp";
    public static final String VIDEO_H264 = "video/avc";
    public static final String VIDEO_H265 = "video/hevc";
    public static final String VIDEO_VP8 = "video/x-vnd.on2.vp8";
    public static final String VIDEO_VP9 = "video/x-vnd.on2.vp9";
    public static final String VIDEO_AV1 = "video/av01";
    public static final String VIDEO_MP2T = "video/mp2t";
    public static final String VIDEO_MP4V = "video/mp4v-es";
    public static final String VIDEO_MPEG = "video/mpeg";
    public static final String VIDEO_MPEG2 = "video/mpeg2";
    public static final String VIDEO_DOLBY_VISION = "video/dolby-vision";
    public static final String VIDEO_MATROSKA = "video/x-matroska";

    public static final String AUDIO_MP4 = "audio/mp4";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String AUDIO_WEBM = "audio/webm";
    public static final String AUDIO_MPEG = "audio/mpeg";
    public static final String AUDIO_MPEG_L1 = "audio/mpeg-L1";
    public static final String AUDIO_MPEG_L2 = "audio/mpeg-L2";
    public static final String AUDIO_RAW = "audio/raw";
    public static final String AUDIO_ALAW = "audio/g711-alaw";
    public static final String AUDIO_MLAW = "audio/g711-mlaw";
    public static final String AUDIO_AC3 = "audio/ac3";
    public static final String AUDIO_E_AC3 = "audio/eac3";
    public static final String AUDIO_E_AC3_JOC = "audio/eac3-joc";
    public static final String AUDIO_AC4 = "audio/ac4";
    public static final String AUDIO_TRUEHD = "audio/true-hd";
    public static final String AUDIO_DTS = "audio/vnd.dts";
    public static final String AUDIO_DTS_HD = "audio/vnd.dts.hd";
    public static final String AUDIO_DTS_EXPRESS = "audio/vnd.dts.hd;profile=lbr";
    public static final String AUDIO_DTS_X = "audio/vnd.dts.uhd;profile=p2";
    public static final String AUDIO_VORBIS = "audio/vorbis";
    public static final String AUDIO_OPUS = "audio/opus";
    public static final String AUDIO_FLAC = "audio/flac";
    public static final String AUDIO_MPEGH_MHM1 = "audio/mhm1";

    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";

    public static final String APPLICATION_MP4 = "application/mp4";
    public static final String APPLICATION_WEBM = "application/webm";
    public static final String APPLICATION_MATROSKA = "application/x-matroska";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_SS = "application/vnd.ms-sstr+xml";
    public static final String APPLICATION_ID3 = "application/id3";
    public static final String APPLICATION_CEA608 = "application/cea-608";
    public static final String APPLICATION_CEA708 = "application/cea-708";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_TX3G = "application/x-quicktime-tx3g";
    public static final String APPLICATION_MP4VTT = "application/x-mp4-vtt";
    public static final String APPLICATION_MP4CEA608 = "application/x-mp4-cea-608";
    public static final String APPLICATION_RAWCC = "application/x-rawcc";
    public static final String APPLICATION_VOBSUB = "application/vobsub";
    public static final String APPLICATION_PGS = "application/pgs";
    public static final String APPLICATION_SCTE35 = "application/x-scte35";
    public static final String APPLICATION_CAMERA_MOTION = "application/x-camera-motion";
    public static final String APPLICATION_EMSG = "application/x-emsg";
    public static final String APPLICATION_DVBSUBS = "application/dvbsubs";
    public static final String APPLICATION_DVBTTX = "application/dvbttx";
    public static final String APPLICATION_EXIF = "application/x-exif";
    public static final String APPLICATION_ICY = "application/x-icy";

    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";

    private MimeTypes() {
    }

    public static boolean isAudio(@Nullable String mimeType) {
        return BASE_TYPE_AUDIO.equals(getTopLevelType(mimeType));
    }

    public static boolean isVideo(@Nullable String mimeType) {
        return BASE_TYPE_VIDEO.equals(getTopLevelType(mimeType));
    }

    public static boolean isImage(@Nullable String mimeType) {
        return BASE_TYPE_IMAGE.equals(getTopLevelType(mimeType));
    }

    /** Text: the text/* types and the subtitle and caption application types. */
    public static boolean isText(@Nullable String mimeType) {
        return BASE_TYPE_TEXT.equals(getTopLevelType(mimeType))
                || APPLICATION_CEA608.equals(mimeType) || APPLICATION_CEA708.equals(mimeType)
                || APPLICATION_MP4CEA608.equals(mimeType) || APPLICATION_SUBRIP.equals(mimeType)
                || APPLICATION_TTML.equals(mimeType) || APPLICATION_TX3G.equals(mimeType)
                || APPLICATION_MP4VTT.equals(mimeType) || APPLICATION_RAWCC.equals(mimeType)
                || APPLICATION_VOBSUB.equals(mimeType) || APPLICATION_PGS.equals(mimeType)
                || APPLICATION_DVBSUBS.equals(mimeType) || APPLICATION_DVBTTX.equals(mimeType);
    }

    /** The part before '/', or null. */
    @Nullable
    public static String getTopLevelType(@Nullable String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int index = mimeType.indexOf('/');
        return index == -1 ? null : mimeType.substring(0, index);
    }

    /** The C.TRACK_TYPE_* of a MIME type; TRACK_TYPE_UNKNOWN when it can't be told. */
    public static int getTrackType(@Nullable String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isText(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        } else if (isImage(mimeType)) {
            return C.TRACK_TYPE_IMAGE;
        } else if (APPLICATION_ID3.equals(mimeType) || APPLICATION_EMSG.equals(mimeType)
                || APPLICATION_SCTE35.equals(mimeType) || APPLICATION_ICY.equals(mimeType)) {
            return C.TRACK_TYPE_METADATA;
        } else if (APPLICATION_CAMERA_MOTION.equals(mimeType)) {
            return C.TRACK_TYPE_CAMERA_MOTION;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /** The track type of one RFC 6381 codec string such as "avc1.64001f". */
    public static int getTrackTypeOfCodec(String codec) {
        return getTrackType(getMediaMimeType(codec));
    }

    /** The first video codec of a comma separated codecs string, as a MIME type. */
    @Nullable
    public static String getVideoMediaMimeType(@Nullable String codecs) {
        return firstOfType(codecs, true);
    }

    /** The first audio codec of a comma separated codecs string, as a MIME type. */
    @Nullable
    public static String getAudioMediaMimeType(@Nullable String codecs) {
        return firstOfType(codecs, false);
    }

    @Nullable
    private static String firstOfType(@Nullable String codecs, boolean video) {
        if (codecs == null) {
            return null;
        }
        for (String codec : codecs.split(",")) {
            String mimeType = getMediaMimeType(codec);
            if (mimeType != null && (video ? isVideo(mimeType) : isAudio(mimeType))) {
                return mimeType;
            }
        }
        return null;
    }

    /** The sample MIME type of one RFC 6381 codec string; null when unknown. */
    @Nullable
    public static String getMediaMimeType(@Nullable String codec) {
        if (codec == null) {
            return null;
        }
        codec = codec.trim().toLowerCase(Locale.US);
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return VIDEO_H264;
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return VIDEO_H265;
        } else if (codec.startsWith("dvav") || codec.startsWith("dva1") || codec.startsWith("dvhe")
                || codec.startsWith("dvh1")) {
            return VIDEO_DOLBY_VISION;
        } else if (codec.startsWith("av01")) {
            return VIDEO_AV1;
        } else if (codec.startsWith("vp9") || codec.startsWith("vp09")) {
            return VIDEO_VP9;
        } else if (codec.startsWith("vp8") || codec.startsWith("vp08")) {
            return VIDEO_VP8;
        } else if (codec.startsWith("mp4a")) {
            String mimeType = null;
            if (codec.startsWith("mp4a.")) {
                String objectType = codec.substring(5);
                int dot = objectType.indexOf('.');
                if (dot != -1) {
                    objectType = objectType.substring(0, dot);
                }
                mimeType = mp4aObjectTypeMimeType(objectType);
            }
            return mimeType == null ? AUDIO_AAC : mimeType;
        } else if (codec.startsWith("mp4v")) {
            return VIDEO_MP4V;
        } else if (codec.startsWith("s263")) {
            return VIDEO_H263;
        } else if (codec.startsWith("ac-3") || codec.startsWith("dac3")) {
            return AUDIO_AC3;
        } else if (codec.startsWith("ec-3") || codec.startsWith("dec3")) {
            return AUDIO_E_AC3;
        } else if (codec.startsWith("ec+3")) {
            return AUDIO_E_AC3_JOC;
        } else if (codec.startsWith("ac-4") || codec.startsWith("dac4")) {
            return AUDIO_AC4;
        } else if (codec.startsWith("dtsc")) {
            return AUDIO_DTS;
        } else if (codec.startsWith("dtse")) {
            return AUDIO_DTS_EXPRESS;
        } else if (codec.startsWith("dtsh") || codec.startsWith("dtsl")) {
            return AUDIO_DTS_HD;
        } else if (codec.startsWith("dtsx")) {
            return AUDIO_DTS_X;
        } else if (codec.startsWith("mlpa")) {
            return AUDIO_TRUEHD;
        } else if (codec.startsWith("opus")) {
            return AUDIO_OPUS;
        } else if (codec.startsWith("vorbis")) {
            return AUDIO_VORBIS;
        } else if (codec.startsWith("flac")) {
            return AUDIO_FLAC;
        } else if (codec.startsWith("mhm1")) {
            // Only mhm1 is matched here, so an mha1 codec string falls through to null. Media3
            // maps mha1 to its own MPEG-H MIME type.
            return AUDIO_MPEGH_MHM1;
        } else if (codec.startsWith("stpp")) {
            return APPLICATION_TTML;
        } else if (codec.startsWith("wvtt")) {
            return TEXT_VTT;
        } else if (codec.contains("cea708")) {
            return APPLICATION_CEA708;
        } else if (codec.contains("eia608") || codec.contains("cea608")) {
            return APPLICATION_CEA608;
        }
        return null;
    }

    @Nullable
    private static String mp4aObjectTypeMimeType(String objectTypeHex) {
        int objectType;
        try {
            objectType = Integer.parseInt(objectTypeHex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        switch (objectType) {
            case 0x20:
                return VIDEO_MP4V;
            case 0x21:
                return VIDEO_H264;
            case 0x23:
                return VIDEO_H265;
            // In this stub, object type 0x6A gives VIDEO_MPEG2 along with 0x60 to 0x65. Media3
            // maps 0x6A to video/mpeg instead.
            case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x6A:
                return VIDEO_MPEG2;
            case 0x40: case 0x66: case 0x67: case 0x68:
                return AUDIO_AAC;
            case 0x69: case 0x6B:
                return AUDIO_MPEG;
            case 0xA5:
                return AUDIO_AC3;
            case 0xA6:
                return AUDIO_E_AC3;
            case 0xA9: case 0xAC:
                return AUDIO_DTS;
            case 0xAA: case 0xAB:
                return AUDIO_DTS_HD;
            case 0xAD:
                return AUDIO_OPUS;
            case 0xAE:
                return AUDIO_AC4;
            default:
                return null;
        }
    }

    /**
     * Whether every sample of such a stream is a sync sample: true for raw and the common
     * frame-based audio codecs (MPEG audio, AC-3 family, FLAC, G.711) and for AAC LC / HE-AAC.
     */
    public static boolean allSamplesAreSyncSamples(@Nullable String mimeType, @Nullable String codec) {
        if (mimeType == null) {
            return false;
        }
        switch (mimeType) {
            case AUDIO_MPEG:
            case AUDIO_MPEG_L1:
            case AUDIO_MPEG_L2:
            case AUDIO_RAW:
            case AUDIO_ALAW:
            case AUDIO_MLAW:
            case AUDIO_FLAC:
            case AUDIO_AC3:
            case AUDIO_E_AC3:
            case AUDIO_E_AC3_JOC:
                return true;
            case AUDIO_AAC:
                if (codec == null) {
                    return false;
                }
                String c = codec.toLowerCase(Locale.US);
                // mp4a.40.<audio object type>: LC (2), SBR (5), PS (29) and similar.
                if (!c.startsWith("mp4a.40.")) {
                    return false;
                }
                String aot = c.substring(8);
                // The audio object type is matched as exact text here. So "mp4a.40.02" gives
                // false, while media3 parses it as the number 2 and gives true. This stub also
                // gives true for 22 and 42. Media3 counts only the object types that have a known
                // AAC encoding other than xHE-AAC, which are 2, 5, 29 and 23, so it gives false
                // for 42 (xHE-AAC).
                return aot.equals("2") || aot.equals("5") || aot.equals("29") || aot.equals("42")
                        || aot.equals("22") || aot.equals("23");
            default:
                return false;
        }
    }
}
