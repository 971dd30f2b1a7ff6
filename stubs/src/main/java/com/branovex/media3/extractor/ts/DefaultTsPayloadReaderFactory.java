/* Stand-in for the media3 fork's DefaultTsPayloadReaderFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.branovex.media3.common.MimeTypes;

import java.util.Collections;

/** Makes the stand-in's payload readers for the usual PMT stream types; null for the others. */
public final class DefaultTsPayloadReaderFactory implements TsPayloadReader.Factory {

    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
    public static final int FLAG_IGNORE_AAC_STREAM = 1 << 1;
    public static final int FLAG_IGNORE_H264_STREAM = 1 << 2;
    public static final int FLAG_DETECT_ACCESS_UNITS = 1 << 3;
    public static final int FLAG_IGNORE_SPLICE_INFO_STREAM = 1 << 4;

    private final int flags;

    public DefaultTsPayloadReaderFactory() {
        this(0);
    }

    public DefaultTsPayloadReaderFactory(int flags) {
        this.flags = flags;
    }

    @Override
    public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
        return new SparseArray<>();
    }

    @Override
    @Nullable
    public TsPayloadReader createPayloadReader(int streamType, TsPayloadReader.EsInfo esInfo) {
        switch (streamType) {
            case 0x03:
            case 0x04:
                return new PesReader(new MpegAudioReader(esInfo.language));
            case 0x0F:
                return isSet(FLAG_IGNORE_AAC_STREAM) ? null
                        : new PesReader(new AdtsReader(false, esInfo.language));
            case 0x11:
                return isSet(FLAG_IGNORE_AAC_STREAM) ? null
                        : new PesReader(new LatmReader(esInfo.language));
            case 0x81:
            case 0x87:
                return new PesReader(new Ac3Reader(esInfo.language));
            case 0xAC:
                return new PesReader(new Ac4Reader(esInfo.language));
            case 0x82:
            case 0x8A:
                return new PesReader(new DtsReader(esInfo.language));
            case 0x02:
                return new PesReader(new H262Reader());
            case 0x1B:
                // The SeiReader always gets an empty caption list here, so no caption tracks are
                // made; media3 builds that list from the stream's caption descriptor or the
                // factory's caption formats.
                return isSet(FLAG_IGNORE_H264_STREAM) ? null
                        : new PesReader(new H264Reader(new SeiReader(Collections.emptyList()),
                                isSet(FLAG_ALLOW_NON_IDR_KEYFRAMES), isSet(FLAG_DETECT_ACCESS_UNITS)));
            case 0x24:
                return new PesReader(new H265Reader(new SeiReader(Collections.emptyList()),
                        isSet(FLAG_DETECT_ACCESS_UNITS)));
            case 0x15:
                return new PesReader(new Id3Reader());
            case 0x86:
                return isSet(FLAG_IGNORE_SPLICE_INFO_STREAM) ? null
                        : new SectionReader(new PassthroughSectionPayloadReader(MimeTypes.APPLICATION_SCTE35));
            case 0x59:
                return new PesReader(new DvbSubtitleReader(esInfo.dvbSubtitleInfos));
            case 0x56:
                return new PesReader(new DvbTeletextReader(esInfo.dvbSubtitleInfos));
            // Any stream type not listed, such as 0x10 (H.263), gets null here, although media3
            // makes readers for more types.
            default:
                return null;
        }
    }

    private boolean isSet(int flag) {
        return (flags & flag) != 0;
    }
}
