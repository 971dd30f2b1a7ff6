/* Stand-in for the media3 fork's MetadataDecoderFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.metadata;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;

/** Says which metadata formats it decodes. */
public interface MetadataDecoderFactory {

    /** Takes ID3, EMSG, SCTE-35 and ICY metadata. */
    MetadataDecoderFactory DEFAULT = format -> {
        String mimeType = format.sampleMimeType;
        return MimeTypes.APPLICATION_ID3.equals(mimeType) || MimeTypes.APPLICATION_EMSG.equals(mimeType)
                || MimeTypes.APPLICATION_SCTE35.equals(mimeType) || MimeTypes.APPLICATION_ICY.equals(mimeType);
    };

    boolean supportsFormat(Format format);
}
