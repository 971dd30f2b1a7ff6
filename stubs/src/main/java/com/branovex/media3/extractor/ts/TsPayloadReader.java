/* Stand-in for the media3 fork's TsPayloadReader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.ts;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;

import java.util.Collections;
import java.util.List;

/**
 * Reads the payloads of the transport stream packets of one PID. The fork adds the CA info of
 * the PMT (PMTCasInfo), key flags for scrambled packets and the first presentation timestamp.
 */
public interface TsPayloadReader {

    /** The packet starts a PES packet or a section (payload_unit_start_indicator). */
    int FLAG_PAYLOAD_UNIT_START_INDICATOR = 1;
    /** The packet's adaptation field sets random_access_indicator. */
    int FLAG_RANDOM_ACCESS_INDICATOR = 1 << 1;
    /** The PES header sets data_alignment_indicator. */
    int FLAG_DATA_ALIGNMENT_INDICATOR = 1 << 2;
    /** Fork: the packet is scrambled with the even key. */
    int FLAG_SCRAMBLED_EVEN_KEY = 1 << 3;
    /** Fork: the packet is scrambled with the odd key. */
    int FLAG_SCRAMBLED_ODD_KEY = 1 << 4;

    /** Makes payload readers for a transport stream extractor. */
    interface Factory {

        /** Readers installed before any PMT is read, keyed by PID. */
        SparseArray<TsPayloadReader> createInitialPayloadReaders();

        /** A reader for an elementary stream of the given PMT stream type, or null if unsupported. */
        @Nullable
        TsPayloadReader createPayloadReader(int streamType, EsInfo esInfo);
    }

    /** What the PMT says about one elementary stream. */
    final class EsInfo {
        public final int streamType;
        @Nullable public final String language;
        public final List<DvbSubtitleInfo> dvbSubtitleInfos;
        public final byte[] descriptorBytes;
        /** Fork: CA descriptors of the stream. */
        public final List<PMTCasInfo> casInfos;

        public EsInfo(int streamType, @Nullable String language,
                @Nullable List<DvbSubtitleInfo> dvbSubtitleInfos, byte[] descriptorBytes) {
            this(streamType, language, dvbSubtitleInfos, descriptorBytes, null);
        }

        public EsInfo(int streamType, @Nullable String language,
                @Nullable List<DvbSubtitleInfo> dvbSubtitleInfos, byte[] descriptorBytes,
                @Nullable List<PMTCasInfo> casInfos) {
            this.streamType = streamType;
            this.language = language;
            this.dvbSubtitleInfos = dvbSubtitleInfos == null ? Collections.emptyList()
                    : Collections.unmodifiableList(dvbSubtitleInfos);
            this.descriptorBytes = descriptorBytes;
            this.casInfos = casInfos == null ? Collections.emptyList()
                    : Collections.unmodifiableList(casInfos);
        }
    }

    /** A DVB subtitle (or, in the fork, teletext) service of a stream. */
    final class DvbSubtitleInfo {
        public final String language;
        public final int type;
        public final byte[] initializationData;

        public DvbSubtitleInfo(String language, int type, byte[] initializationData) {
            this.language = language;
            this.type = type;
            this.initializationData = initializationData;
        }
    }

    /** Fork: one CA descriptor of the PMT. */
    final class PMTCasInfo {
        public final int casSystemID;
        public final int casEcmPid;
        @Nullable public final byte[] casPrivateData;

        public PMTCasInfo(int casSystemID, int casEcmPid, @Nullable byte[] casPrivateData) {
            this.casSystemID = casSystemID;
            this.casEcmPid = casEcmPid;
            this.casPrivateData = casPrivateData;
        }
    }

    /**
     * Gives track ids: the first one, then each next one {@code trackIdIncrement} higher. Format
     * ids are "programNumber/trackId" (or just the track id without a program number).
     */
    final class TrackIdGenerator {
        private static final int ID_UNSET = Integer.MIN_VALUE;

        private final String formatIdPrefix;
        private final int firstTrackId;
        private final int trackIdIncrement;
        private int trackId;
        private String formatId;

        public TrackIdGenerator(int firstTrackId, int trackIdIncrement) {
            this(ID_UNSET, firstTrackId, trackIdIncrement);
        }

        public TrackIdGenerator(int programNumber, int firstTrackId, int trackIdIncrement) {
            this.formatIdPrefix = programNumber != ID_UNSET ? programNumber + "/" : "";
            this.firstTrackId = firstTrackId;
            this.trackIdIncrement = trackIdIncrement;
            this.trackId = ID_UNSET;
            this.formatId = "";
        }

        public void generateNewId() {
            trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
            formatId = formatIdPrefix + trackId;
        }

        public int getTrackId() {
            checkGenerated();
            return trackId;
        }

        public String getFormatId() {
            checkGenerated();
            return formatId;
        }

        private void checkGenerated() {
            if (trackId == ID_UNSET) {
                throw new IllegalStateException("generateNewId() must be called first");
            }
        }
    }

    /** Creates the reader's tracks on the output. */
    void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
            TrackIdGenerator idGenerator);

    /** Drops partly read data: the next data comes from another position. */
    void seek();

    /** Reads one packet's payload; {@code flags} are the FLAG_* values of the packet. */
    void consume(ParsableByteArray data, int flags) throws ParserException;

    /** Fork: the first presentation time read (microseconds), or C.TIME_UNSET. */
    default long getFirstPresentationTimeStamp() {
        return C.TIME_UNSET;
    }
}
