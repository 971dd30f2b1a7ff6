/* Stand-in for the media3 fork's ExtractorsFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

/** Makes fresh extractor instances for a progressive source to try. */
public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
