/* Stand-in for the media3 fork's MediaCodecSelector (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.mediacodec;

import java.util.List;

/** Chooses the decoders for a MIME type, best first. */
public interface MediaCodecSelector {

    /** The device's decoders, as MediaCodecUtil lists them. */
    MediaCodecSelector DEFAULT = MediaCodecUtil::getDecoderInfos;

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException;
}
