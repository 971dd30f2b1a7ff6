/* Stand-in for the media3 fork's DvbTeletextReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.MimeTypes;

import java.util.List;

/** Fork addition: reads DVB teletext, one text track per teletext service. */
public class DvbTeletextReader extends DvbSubtitleReader {

    public DvbTeletextReader(List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos) {
        super(subtitleInfos, MimeTypes.APPLICATION_DVBTTX);
    }
}
