/* Stand-in for the media3 fork's DvbSubtitleReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads DVB subtitles: one text track per subtitle service; each PES packet is one sample. */
public class DvbSubtitleReader extends PesSampleReader {

    private final List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos;
    private final String mimeType;

    public DvbSubtitleReader(List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos) {
        this(subtitleInfos, MimeTypes.APPLICATION_DVBSUBS);
    }

    DvbSubtitleReader(List<TsPayloadReader.DvbSubtitleInfo> subtitleInfos, String mimeType) {
        super(C.TRACK_TYPE_TEXT, mimeType, null);
        this.subtitleInfos = subtitleInfos;
        this.mimeType = mimeType;
    }

    @Override
    List<Format.Builder> trackFormats() {
        List<Format.Builder> list = new ArrayList<>(subtitleInfos.size());
        for (TsPayloadReader.DvbSubtitleInfo info : subtitleInfos) {
            list.add(new Format.Builder().setSampleMimeType(mimeType).setLanguage(info.language)
                    .setInitializationData(Collections.singletonList(info.initializationData)));
        }
        return list;
    }
}
