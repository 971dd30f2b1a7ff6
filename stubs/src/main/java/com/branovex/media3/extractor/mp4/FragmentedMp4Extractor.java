/* Stand-in for the media3 fork's FragmentedMp4Extractor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.mp4;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.extractor.AvcConfig;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.PositionHolder;
import com.branovex.media3.extractor.SeekMap;
import com.branovex.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the structure of fragmented MP4: the 'moov' box gives one track per 'trak' (type from
 * 'hdlr', format from the first 'stsd' entry, protection from 'sinf'/'tenc') and the 'pssh'
 * boxes give the DRM init data; tracks are reported with Origin.InitSegment, then the track list
 * ends and an unseekable seek map with the 'mvhd' duration follows. A 'moof' with 'pssh' boxes
 * reports the formats again with the new DRM init data (Origin.MediaSegment). Sample data in
 * 'mdat' is skipped: the stand-in outputs no samples.
 */
public final class FragmentedMp4Extractor implements Extractor {

    private static final int HEADER_SIZE = 8;
    private static final long MAX_BOX_IN_MEMORY = 16L * 1024 * 1024;

    private final byte[] headerBuffer = new byte[16];
    private final List<TrackInfo> tracks = new ArrayList<>();

    @Nullable private ExtractorOutput output;
    private long pendingSkipBytes;
    private boolean tracksEnded;

    public FragmentedMp4Extractor() {
    }

    private static final class TrackInfo {
        final TrackOutput output;
        Format format;

        TrackInfo(TrackOutput output, Format format) {
            this.output = output;
            this.format = format;
        }
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        if (!input.peekFully(header, 0, HEADER_SIZE, true)) {
            return false;
        }
        ParsableByteArray headerData = new ParsableByteArray(header);
        headerData.skipBytes(4);
        int type = headerData.readInt();
        // Only the first box's type is checked, so unfragmented MP4 starting with ftyp or moov
        // passes too; media3 reads further into the input, checks the ftyp brands and rejects
        // files without fragments.
        return type == box("ftyp") || type == box("styp") || type == box("moov")
                || type == box("moof") || type == box("sidx");
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        while (pendingSkipBytes > 0) {
            int chunk = (int) Math.min(pendingSkipBytes, 1 << 20);
            int skipped = input.skip(chunk);
            if (skipped == C.RESULT_END_OF_INPUT) {
                return RESULT_END_OF_INPUT;
            }
            pendingSkipBytes -= skipped;
        }
        if (!input.readFully(headerBuffer, 0, HEADER_SIZE, true)) {
            return RESULT_END_OF_INPUT;
        }
        ParsableByteArray header = new ParsableByteArray(headerBuffer, HEADER_SIZE);
        long size = header.readUnsignedInt();
        int type = header.readInt();
        int headerLength = HEADER_SIZE;
        if (size == 1) {
            input.readFully(headerBuffer, HEADER_SIZE, 8);
            header = new ParsableByteArray(headerBuffer, 16);
            header.setPosition(HEADER_SIZE);
            size = header.readUnsignedLongToLong();
            headerLength = 16;
        } else if (size == 0) {
            long length = input.getLength();
            size = length == C.LENGTH_UNSET ? Long.MAX_VALUE : length - input.getPosition() + HEADER_SIZE;
        }
        long bodySize = size - headerLength;
        if (bodySize < 0) {
            throw com.branovex.media3.common.ParserException.createForMalformedContainer(
                    "Invalid box size " + size, null);
        }
        // A moov or moof larger than 16 MiB is skipped like any other box, so its tracks or pssh
        // boxes are never reported; media3 parses container boxes in place with no such cap.
        if ((type == box("moov") || type == box("moof")) && bodySize <= MAX_BOX_IN_MEMORY) {
            byte[] body = new byte[(int) bodySize];
            input.readFully(body, 0, body.length);
            if (type == box("moov")) {
                onMoov(new ParsableByteArray(body));
            } else {
                onMoof(new ParsableByteArray(body));
            }
        } else {
            // Every other box is skipped whole, sidx included, so the seek map stays unseekable
            // where media3 would build a seekable chunk index from sidx.
            pendingSkipBytes = bodySize;
        }
        return RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Position and time are ignored and only the pending skip is dropped; media3 also resets
        // its parse state and per-track sample state on seek.
        pendingSkipBytes = 0;
    }

    @Override
    public void release() {
    }

    // Box parsing.

    private void onMoov(ParsableByteArray moov) {
        long durationUs = C.TIME_UNSET;
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        List<ParsableByteArray> traks = new ArrayList<>();
        for (Box child : children(moov, 0, moov.limit())) {
            if (child.type == box("mvhd")) {
                durationUs = parseMvhdDuration(moov, child);
            } else if (child.type == box("trak")) {
                traks.add(slice(moov, child));
            } else if (child.type == box("pssh")) {
                DrmInitData.SchemeData data = psshSchemeData(moov, child);
                if (data != null) {
                    schemeDatas.add(data);
                }
            }
        }
        for (ParsableByteArray trak : traks) {
            parseTrak(trak, schemeDatas);
        }
        if (output != null && !tracksEnded) {
            tracksEnded = true;
            output.endTracks();
            output.seekMap(new SeekMap.Unseekable(durationUs));
        }
    }

    private void onMoof(ParsableByteArray moof) {
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (Box child : children(moof, 0, moof.limit())) {
            if (child.type == box("pssh")) {
                DrmInitData.SchemeData data = psshSchemeData(moof, child);
                if (data != null) {
                    schemeDatas.add(data);
                }
            }
        }
        if (schemeDatas.isEmpty()) {
            return;
        }
        for (TrackInfo track : tracks) {
            String scheme = track.format.drmInitData != null ? track.format.drmInitData.schemeType : null;
            track.format = track.format.buildUpon()
                    .setDrmInitData(new DrmInitData(scheme, schemeDatas)).build();
            track.output.format(track.format, TrackOutput.Origin.MediaSegment);
        }
    }

    private void parseTrak(ParsableByteArray trak, List<DrmInitData.SchemeData> moovSchemeDatas) {
        int trackId = tracks.size() + 1;
        int handler = 0;
        String language = null;
        ParsableByteArray stsd = null;
        for (Box child : children(trak, 0, trak.limit())) {
            if (child.type == box("tkhd")) {
                trak.setPosition(child.bodyStart);
                int version = trak.readUnsignedByte();
                trak.skipBytes(3 + (version == 1 ? 16 : 8));
                trackId = trak.readInt();
            } else if (child.type == box("mdia")) {
                for (Box mdiaChild : children(trak, child.bodyStart, child.end)) {
                    if (mdiaChild.type == box("hdlr")) {
                        trak.setPosition(mdiaChild.bodyStart + 8);
                        handler = trak.readInt();
                    } else if (mdiaChild.type == box("mdhd")) {
                        language = parseMdhdLanguage(trak, mdiaChild);
                    } else if (mdiaChild.type == box("minf")) {
                        Box stbl = find(trak, mdiaChild.bodyStart, mdiaChild.end, "stbl");
                        Box stsdBox = stbl == null ? null : find(trak, stbl.bodyStart, stbl.end, "stsd");
                        if (stsdBox != null) {
                            stsd = slice(trak, stsdBox);
                        }
                    }
                }
            }
        }
        int trackType = handler == box("soun") ? C.TRACK_TYPE_AUDIO
                : handler == box("vide") ? C.TRACK_TYPE_VIDEO
                : handler == box("text") || handler == box("sbtl") || handler == box("subt")
                        || handler == box("clcp") ? C.TRACK_TYPE_TEXT
                : handler == box("meta") ? C.TRACK_TYPE_METADATA : C.TRACK_TYPE_UNKNOWN;
        if (trackType == C.TRACK_TYPE_UNKNOWN || stsd == null || output == null) {
            return;
        }
        Format.Builder format = new Format.Builder().setId(trackId).setLanguage(language)
                .setContainerMimeType(trackType == C.TRACK_TYPE_AUDIO ? MimeTypes.AUDIO_MP4
                        : trackType == C.TRACK_TYPE_VIDEO ? MimeTypes.VIDEO_MP4 : MimeTypes.APPLICATION_MP4);
        String schemeType = parseSampleEntry(stsd, trackType, format);
        if (!moovSchemeDatas.isEmpty()) {
            format.setDrmInitData(new DrmInitData(schemeType, moovSchemeDatas));
        }
        Format built = format.build();
        TrackOutput trackOutput = output.track(trackId, trackType);
        tracks.add(new TrackInfo(trackOutput, built));
        trackOutput.format(built, TrackOutput.Origin.InitSegment);
    }

    /** Fills the format from the first sample entry; returns the protection scheme type, if any. */
    @Nullable
    private static String parseSampleEntry(ParsableByteArray stsd, int trackType, Format.Builder format) {
        stsd.setPosition(8); // version, flags, entry count
        if (stsd.bytesLeft() < 8) {
            return null;
        }
        int entryStart = stsd.getPosition();
        int entrySize = stsd.readInt();
        int entryType = stsd.readInt();
        int entryEnd = Math.min(entryStart + entrySize, stsd.limit());
        int childrenStart;
        if (trackType == C.TRACK_TYPE_VIDEO) {
            stsd.setPosition(entryStart + 8 + 24);
            format.setWidth(stsd.readUnsignedShort()).setHeight(stsd.readUnsignedShort());
            childrenStart = entryStart + 8 + 78;
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            stsd.setPosition(entryStart + 8 + 16);
            int channelCount = stsd.readUnsignedShort();
            stsd.skipBytes(6);
            int sampleRate = stsd.readUnsignedShort();
            format.setChannelCount(channelCount).setSampleRate(sampleRate);
            childrenStart = entryStart + 8 + 28;
        } else {
            childrenStart = entryStart + 8 + 8;
        }
        int codingType = entryType;
        String schemeType = null;
        if (childrenStart <= entryEnd) {
            // Only avcC gives codec strings and initialization data; media3 also reads hvcC, esds
            // and other codec boxes, so HEVC, AAC and the rest get neither here.
            for (Box child : children(stsd, childrenStart, entryEnd)) {
                if (child.type == box("avcC")) {
                    stsd.setPosition(child.bodyStart);
                    byte[] avcC = new byte[child.end - child.bodyStart];
                    stsd.readBytes(avcC, 0, avcC.length);
                    if (avcC.length >= 4) {
                        format.setCodecs(String.format("avc1.%02X%02X%02X", avcC[1], avcC[2], avcC[3]));
                    }
                    try {
                        format.setInitializationData(AvcConfig.parse(new ParsableByteArray(avcC)).initializationData);
                    } catch (IOException e) {
                        // Leave the initialization data unset.
                    }
                } else if (child.type == box("sinf")) {
                    // Only frma and schm are read; media3 also reads tenc under schi for the
                    // default key id and IV, which no track gets here.
                    for (Box sinfChild : children(stsd, child.bodyStart, child.end)) {
                        if (sinfChild.type == box("frma")) {
                            stsd.setPosition(sinfChild.bodyStart);
                            codingType = stsd.readInt();
                        } else if (sinfChild.type == box("schm")) {
                            stsd.setPosition(sinfChild.bodyStart + 4);
                            schemeType = stsd.readString(4);
                        }
                    }
                }
            }
        }
        format.setSampleMimeType(mimeTypeForCodingType(codingType));
        return schemeType;
    }

    @Nullable
    private static String mimeTypeForCodingType(int type) {
        if (type == box("avc1") || type == box("avc3")) {
            return MimeTypes.VIDEO_H264;
        } else if (type == box("hvc1") || type == box("hev1")) {
            return MimeTypes.VIDEO_H265;
        } else if (type == box("dvh1") || type == box("dvhe") || type == box("dvav") || type == box("dva1")) {
            return MimeTypes.VIDEO_DOLBY_VISION;
        } else if (type == box("vp09")) {
            return MimeTypes.VIDEO_VP9;
        } else if (type == box("av01")) {
            return MimeTypes.VIDEO_AV1;
        } else if (type == box("mp4a")) {
            return MimeTypes.AUDIO_AAC;
        } else if (type == box("ac-3")) {
            return MimeTypes.AUDIO_AC3;
        } else if (type == box("ec-3")) {
            return MimeTypes.AUDIO_E_AC3;
        } else if (type == box("ac-4")) {
            return MimeTypes.AUDIO_AC4;
        } else if (type == box("Opus")) {
            return MimeTypes.AUDIO_OPUS;
        } else if (type == box("fLaC")) {
            return MimeTypes.AUDIO_FLAC;
        } else if (type == box("stpp")) {
            return MimeTypes.APPLICATION_TTML;
        } else if (type == box("wvtt")) {
            return MimeTypes.APPLICATION_MP4VTT;
        } else if (type == box("c608")) {
            return MimeTypes.APPLICATION_MP4CEA608;
        }
        return null;
    }

    @Nullable
    private static DrmInitData.SchemeData psshSchemeData(ParsableByteArray parent, Box pssh) {
        byte[] atom = new byte[pssh.end - pssh.start];
        parent.setPosition(pssh.start);
        parent.readBytes(atom, 0, atom.length);
        UUID uuid = PsshAtomUtil.parseUuid(atom);
        return uuid == null ? null : new DrmInitData.SchemeData(uuid, MimeTypes.VIDEO_MP4, atom);
    }

    private static long parseMvhdDuration(ParsableByteArray data, Box mvhd) {
        data.setPosition(mvhd.bodyStart);
        int version = data.readUnsignedByte();
        data.skipBytes(3 + (version == 1 ? 16 : 8));
        long timescale = data.readUnsignedInt();
        long duration = version == 1 ? data.readLong() : data.readUnsignedInt();
        boolean unknown = version == 1 ? duration == -1 : duration == 0xFFFFFFFFL;
        if (unknown || duration == 0 || timescale == 0) {
            return C.TIME_UNSET;
        }
        return duration * C.MICROS_PER_SECOND / timescale;
    }

    @Nullable
    private static String parseMdhdLanguage(ParsableByteArray data, Box mdhd) {
        data.setPosition(mdhd.bodyStart);
        int version = data.readUnsignedByte();
        data.skipBytes(3 + (version == 1 ? 28 : 16));
        int packed = data.readUnsignedShort();
        char[] chars = {(char) (((packed >> 10) & 0x1F) + 0x60), (char) (((packed >> 5) & 0x1F) + 0x60),
                (char) ((packed & 0x1F) + 0x60)};
        String language = new String(chars);
        return "und".equals(language) ? null : Util.normalizeLanguageCode(language);
    }

    // Box walking.

    private static final class Box {
        final int type;
        final int start;
        final int bodyStart;
        final int end;

        Box(int type, int start, int bodyStart, int end) {
            this.type = type;
            this.start = start;
            this.bodyStart = bodyStart;
            this.end = end;
        }
    }

    private static List<Box> children(ParsableByteArray data, int from, int to) {
        List<Box> boxes = new ArrayList<>();
        int position = from;
        while (position + 8 <= to) {
            data.setPosition(position);
            long size = data.readUnsignedInt();
            int type = data.readInt();
            int headerLength = 8;
            if (size == 1 && position + 16 <= to) {
                size = data.readUnsignedLongToLong();
                headerLength = 16;
            } else if (size == 0) {
                size = to - position;
            }
            if (size < headerLength || position + size > to) {
                break;
            }
            boxes.add(new Box(type, position, position + headerLength, (int) (position + size)));
            position += (int) size;
        }
        return boxes;
    }

    @Nullable
    private static Box find(ParsableByteArray data, int from, int to, String type) {
        for (Box b : children(data, from, to)) {
            if (b.type == box(type)) {
                return b;
            }
        }
        return null;
    }

    private static ParsableByteArray slice(ParsableByteArray data, Box b) {
        byte[] body = new byte[b.end - b.bodyStart];
        data.setPosition(b.bodyStart);
        data.readBytes(body, 0, body.length);
        return new ParsableByteArray(body);
    }

    private static int box(String fourCc) {
        return Util.getIntegerCodeForString(fourCc);
    }
}
