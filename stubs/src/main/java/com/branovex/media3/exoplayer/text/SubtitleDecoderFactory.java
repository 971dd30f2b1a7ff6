/* Stand-in for the media3 fork's SubtitleDecoderFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.text;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.extractor.text.SubtitleDecoder;

/** Says which subtitle formats it decodes and creates their decoders. */
public interface SubtitleDecoderFactory {

    /**
     * Takes the common subtitle formats; no decoder is available in this engine, so createDecoder
     * fails for every format.
     */
    SubtitleDecoderFactory DEFAULT = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            String mimeType = format.sampleMimeType;
            return MimeTypes.TEXT_VTT.equals(mimeType) || MimeTypes.APPLICATION_TTML.equals(mimeType)
                    || MimeTypes.APPLICATION_SUBRIP.equals(mimeType) || MimeTypes.APPLICATION_MP4VTT.equals(mimeType)
                    || MimeTypes.APPLICATION_CEA608.equals(mimeType) || MimeTypes.APPLICATION_CEA708.equals(mimeType)
                    || MimeTypes.APPLICATION_DVBSUBS.equals(mimeType);
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            throw new IllegalArgumentException("No subtitle decoder in the stand-in engine for " + format.sampleMimeType);
        }
    };

    boolean supportsFormat(Format format);

    SubtitleDecoder createDecoder(Format format);
}
