/* Stand-in for the media3 fork's DefaultExtractorsFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import com.branovex.media3.extractor.mkv.MatroskaExtractor;
import com.branovex.media3.extractor.mp4.FragmentedMp4Extractor;

/** The stand-in's extractors: fragmented MP4 and Matroska. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }

    @Override
    public Extractor[] createExtractors() {
        return new Extractor[] {new FragmentedMp4Extractor(), new MatroskaExtractor()};
    }
}
