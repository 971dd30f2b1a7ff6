/* Stand-in for the media3 fork's MediaCodecUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.media.MediaCodecInfo.CodecCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Looks up the device's decoders (through android.media.MediaCodecList). */
public final class MediaCodecUtil {

    /** The decoder list could not be read. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }

    public static synchronized List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> result = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    MediaCodecInfo codec = MediaCodecInfo.newInstance(info.getName(), mimeType, type, capabilities,
                            info.isHardwareAccelerated(), info.isSoftwareOnly(), info.isVendor(), false, false);
                    if ((!secure || codec.secure) && (!tunneling || codec.tunneling)) {
                        result.add(codec);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return Collections.unmodifiableList(result);
    }

    /** The largest H.264 frame size (in pixels) a decoder takes; a common 1080p bound here. */
    public static int maxH264DecodableFrameSize() throws DecoderQueryException {
        return 1920 * 1088;
    }
}
