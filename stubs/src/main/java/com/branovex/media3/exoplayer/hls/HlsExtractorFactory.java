/* Stand-in for the media3 fork's HlsExtractorFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls;

/**
 * Chooses the extractors of HLS segments. This engine does not extract HLS media, so the factory
 * only names the default choice.
 */
public interface HlsExtractorFactory {

    /** The default extractor choice. */
    HlsExtractorFactory DEFAULT = new HlsExtractorFactory() {
    };
}
