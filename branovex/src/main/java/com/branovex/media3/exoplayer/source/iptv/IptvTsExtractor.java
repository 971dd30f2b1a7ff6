/*
 * Demultiplexes an MPEG transport stream read from an ExtractorInput: it buffers 188-byte packets
 * and hands each packet's payload to a reader chosen by the packet's PID. Section readers for the
 * PAT, CAT and SDT are installed at every reset. The PAT reader registers PMT readers, and each
 * PMT reader creates elementary-stream readers and records the PCR PID; once the count of pending
 * PMTs reaches zero, it ends the tracks on the shared ExtractorOutput. CA descriptors parsed
 * inside a PMT leave a CA system ID and CA private data in extractor fields, and later PMT entries
 * turn these into encryption info for their readers. After the tracks end, read() lets the
 * duration reader scan the input, then outputs a seek map, and may rewind to position zero before
 * parsing packets again. close() raises a flag that sniff() and the buffer fill check, and init()
 * clears it.
 */
package com.branovex.media3.exoplayer.source.iptv;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.Assertions;
import com.branovex.media3.common.util.ParsableBitArray;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.extractor.ExoDrmUtils;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.ExtractorsFactory;
import com.branovex.media3.extractor.PositionHolder;
import com.branovex.media3.extractor.SeekMap;
import com.branovex.media3.extractor.ts.CencEncryptionInfo;
import com.branovex.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import com.branovex.media3.extractor.ts.SectionPayloadReader;
import com.branovex.media3.extractor.ts.SectionReader;
import com.branovex.media3.extractor.ts.TsBinarySearchSeekerWrapper;
import com.branovex.media3.extractor.ts.TsDurationReaderWrapper;
import com.branovex.media3.extractor.ts.TsPayloadReader;
import com.branovex.media3.extractor.ts.TsUtil;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class IptvTsExtractor implements Extractor {
    /**
     * Each call yields one new extractor built by the no-argument constructor, so it runs in
     * MODE_SINGLE_PMT with payload reader flags 0.
     */
    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {

        // Returns a fresh array on every call, so extractors made by separate calls share no
        // parsing state.
        @Override
        public Extractor[] createExtractors() {
            return new Extractor[]{new IptvTsExtractor()};
        }
    };

    /**
     * Source-only marker for the MODE_ constants below; it lists no allowed values, so the
     * compiler does not restrict what is passed.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    /**
     * Every PMT the PAT announces is parsed, or only tsPmtId when that is not -1. Tracks end when
     * the pending PMT count falls back to zero, and every program except the last one parsed gets
     * a new timestamp adjuster of its own.
     */
    public static final int MODE_MULTI_PMT = 0;


    /**
     * Tracks end after the first PMT section is parsed, because PmtReader forces remainingPmts to
     * 0 in this mode.
     */
    public static final int MODE_SINGLE_PMT = 1;


    /**
     * In this mode seek() fails its state check, continuity counters are ignored, the PAT reader
     * stays installed, track IDs are stream types instead of PIDs, and losing sync for more than
     * two packets' worth of bytes throws.
     */
    public static final int MODE_HLS = 2;

    /**
     * Stream type codes are compared with the PMT stream_type field. readEsInfo also assigns them
     * from descriptors when a stream is announced as private data (0x06).
     */
    public static final int TS_STREAM_TYPE_H265 = 0x24;

    public static final int TS_STREAM_TYPE_SPLICE_INFO = 0x86;

    public static final int TS_STREAM_TYPE_AC3 = 0x81;

    public static final int TS_STREAM_TYPE_E_AC3 = 0x87;

    public static final int TS_STREAM_TYPE_HDMV_DTS = 0x82;

    public static final int TS_STREAM_TYPE_DTS = 0x8A;

    public static final int TS_STREAM_TYPE_AC4 = 0xAC;

    public static final int TS_STREAM_TYPE_DVBSUBS = 0x59;

    public static final int TS_STREAM_TYPE_DVBTTX = 0x56;

    public static final int TS_STREAM_TYPE_MPA = 0x03;

    public static final int TS_STREAM_TYPE_MPA_LSF = 0x04;

    public static final int TS_STREAM_TYPE_ID3 = 0x15;

    /**
     * Fixed PIDs at which resetPayloadReaders installs the PAT, CAT and SDT section readers,
     * replacing any factory reader at the same PID.
     */
    private static final int TS_PAT_PID = 0;
    private static final int TS_CAT_PID = 1;
    private static final int TS_SDT_PID = 17;
    public static final int TS_STREAM_TYPE_AAC_ADTS = 0x0f;
    public static final int TS_STREAM_TYPE_AAC_LATM = 0x11;

    public static final int TS_STREAM_TYPE_H264 = 0x1B;

    public static final int TS_STREAM_TYPE_H262 = 0x02;

    /**
     * Every packet is exactly this long and must start with TS_SYNC_BYTE;
     * findEndOfFirstTsPacketInBuffer relies on both facts.
     */
    public static final int TS_PACKET_SIZE = 188;

    public static final int TS_SYNC_BYTE = 0x47;

    /**
     * PIDs are 13 bits wide, so valid values run from 0 to 0x1FFF. This value is the ID range
     * handed to TrackIdGenerator, and it serves as the "no PID seen yet" default in the lowest-PID
     * check of MODE_HLS.
     */
    private static final int MAX_PID_PLUS_ONE = 0x2000;

    /**
     * Compared with the 32-bit format_identifier of a registration descriptor in readEsInfo to
     * choose the stream type.
     */
    private static final long AC3_FORMAT_IDENTIFIER = 0x41432D33;

    private static final long E_AC3_FORMAT_IDENTIFIER = 0x45414333;

    private static final long AC4_FORMAT_IDENTIFIER = 0x41432D34;

    private static final long HEVC_FORMAT_IDENTIFIER = 0x48455643;

    /**
     * 50 packets, i.e. 9400 bytes; the buffer is compacted whenever fewer than 188 bytes remain
     * after the read position.
     */
    private static final int BUFFER_SIZE = TS_PACKET_SIZE * 50;


    /**
     * sniff() needs the sync byte at this many consecutive 188-byte intervals, so it peeks 940
     * bytes.
     */
    private static final int SNIFF_TS_PACKET_COUNT = 5;

    private final String TAG = "IptvTsExtractor";

    private final @Mode int mode;
    /**
     * Index 0 always holds the adjuster given to the constructor. In MODE_MULTI_PMT the list can
     * grow as further programs and non-audio/video tracks get adjusters of their own; in the other
     * modes it is a singleton list.
     */
    private final List<TimestampAdjuster> timestampAdjusters;
    /**
     * Adjusters of teletext tracks; read() rebases those whose offset is still 0 to the first
     * presentation timestamp of an audio scramble reader.
     */
    private List<TimestampAdjuster> textTimestampAdjusters;
    /**
     * Holds raw input bytes. The position marks the next packet to parse and the limit marks the
     * end of the bytes read so far.
     */
    private final ParsableByteArray tsPacketBuffer;
    /**
     * Track IDs (the elementary PID, or the stream type in MODE_HLS) that already have a reader,
     * so a repeated PMT section does not create a second reader for the same track.
     */
    private final SparseBooleanArray trackIds;
    /**
     * Elementary PIDs that have a reader. shouldConsumePacketPayload withholds their payload until
     * tracks end, except in MODE_HLS.
     */
    private final SparseBooleanArray trackPids;
    /**
     * PID to reader map for section readers and factory-created PES readers; a PID found here
     * takes precedence over the scramble and ECM maps in read().
     */
    private final SparseArray<TsPayloadReader> tsPayloadReaders;
    private final TsPayloadReader.Factory payloadReaderFactory;
    private final TsDurationReaderWrapper durationReader;
    /**
     * Keyed by ECM PID. Each value maps an elementary PID to a pending flag that is set when new
     * ECM data arrives and cleared once that data has been handed to the PID's reader.
     */
    private final SparseArray<SparseBooleanArray> ecmEsList;
    /**
     * ECM PID to reader map; read() consults it for every packet, even one without a payload.
     */
    private final SparseArray<EcmReader> ecmReaders;
    /**
     * Last result returned by the ECM reader for each ECM PID; a null result is stored as well.
     */
    private final SparseArray<byte[]> ecmDataList;
    /**
     * Elementary PID to PesReaderScramble map, filled by PmtReader for every stream whose reader
     * reports a track type other than -1.
     */
    private final SparseArray<PesReaderScramble> scrambleTsPayloadReaders;
    /**
     * Last 4-bit continuity counter per PID. seek() clears it so that the first packet after a
     * seek always counts as in sequence.
     */
    private final SparseIntArray continuityCounters;
    /**
     * Per-PID packet count for audio scramble readers; it only throttles logging to the first
     * packet and every 500th.
     */
    private final SparseIntArray audioPktCounters = new SparseIntArray();
    private boolean useHWDMX;

    /**
     * Passed unchanged to every CencEncryptionInfo that PmtReader creates, together with
     * licenseUrl.
     */
    private int drmSystem;
    private String licenseUrl;
    /**
     * Overwritten by every CA descriptor, at program or stream level, so the value checked for an
     * entry is the one from the last CA descriptor read before it.
     */
    private int caSystemId = -1; // ca_system_id from CA descriptor
    private byte[] videoCaPrivateData; // Cas private data for video
    /**
     * Replaced each time a video entry has CA private data and a qualifying CA system ID.
     */
    CencEncryptionInfo videoEncInfo = null;
    private byte[] audioCaPrivateData; // Cas private data for audio
    /**
     * Assigned only while it is still null, so the first qualifying audio entry keeps it and later
     * audio entries get no encryption info.
     */
    CencEncryptionInfo audioEncInfo = null;


    /**
     * Stored by init(). read() and the PMT reader need it, so init() must run before the first
     * read().
     */
    private ExtractorOutput output;

    /**
     * Incremented by PatReader for each PMT reader it registers and decremented by each parsed
     * PMT; reaching zero ends the tracks.
     */
    private int remainingPmts;
    /**
     * Once true, payloads of registered track PIDs are consumed, packets of unknown PIDs are no
     * longer skipped early, and read() begins its duration, seek map and rewind steps.
     */
    private boolean tracksEnded;
    /**
     * Ensures the seek map is sent to the output only once per extractor.
     */
    private boolean hasOutputSeekMap;
    /**
     * Taken from the last PMT parsed; it stays -1 until a PMT is seen and is passed to both the
     * duration reader and the binary search seeker.
     */
    private int pcrPid;
    /**
     * Set when a PMT section ends the tracks while input of known length is being read outside
     * MODE_HLS. read() then rewinds to position zero, so payloads withheld or skipped before the
     * tracks were known get parsed.
     */
    private boolean pendingSeekToStart;
    /**
     * -1 makes PatReader register every PMT; any other value restricts it to the PMT carried on
     * that PID.
     */
    private int tsPmtId;

    /**
     * Created only when the duration reader finds a duration; it stays null otherwise, and read()
     * then skips pending-seek handling.
     */
    private TsBinarySearchSeekerWrapper tsBinarySearchSeeker;
    /**
     * Created once per reset, and only in MODE_HLS, when the first PMT arrives.
     */
    private TsPayloadReader id3Reader;
    /**
     * Bytes skipped while hunting for a sync byte without finding a whole packet; it is cleared
     * whenever a full packet follows the sync byte.
     */
    private int bytesSinceLastSync;
    private long trackCreationTimeStamp;


    private boolean corruptSampleDetected;
    @Nullable private String corruptSampleReason;

    /**
     * Reports the flag without clearing it; only consumeCorruptSampleReason() resets it, so
     * callers check this first and then fetch the reason.
     */
    public boolean consumeCorruptSampleDetected() {
        return corruptSampleDetected;
    }

    /**
     * Hands out the stored reason and clears both the reason and the flag, so each detection is
     * reported once.
     */
    @Nullable
    public String consumeCorruptSampleReason() {
        String reason = corruptSampleReason;
        corruptSampleDetected = false;
        corruptSampleReason = null;
        return reason;
    }


    /**
     * Single-PMT mode with payload reader flags 0.
     */
    public IptvTsExtractor() {
        this(0);
    }


    /**
     * Single-PMT mode; the flags go to the DefaultTsPayloadReaderFactory.
     */
    public IptvTsExtractor(int defaultTsPayloadReaderFlags) {
        this(MODE_SINGLE_PMT, defaultTsPayloadReaderFlags);
    }


    /**
     * A TimestampAdjuster created with Long.MAX_VALUE is shared by the program, and the default
     * reader factory is built from the given flags.
     */
    public IptvTsExtractor(@Mode int mode, int defaultTsPayloadReaderFlags) {
        this(
                mode,
                new TimestampAdjuster(Long.MAX_VALUE),
                new DefaultTsPayloadReaderFactory(defaultTsPayloadReaderFlags));
    }
    /**
     * Multi-PMT mode restricted to one PMT PID, with the hardware demux flag, DRM system and
     * license URL stored for later use; reader flags are 0.
     */
    public IptvTsExtractor(int tsPmtId, boolean useHWDMX, @ExoDrmUtils.DrmSystem int drmSystem, String licenseUrl) {
        this(MODE_MULTI_PMT, new TimestampAdjuster(Long.MAX_VALUE), new DefaultTsPayloadReaderFactory(0), tsPmtId, useHWDMX, drmSystem, licenseUrl);
    }

    public IptvTsExtractor(
            @Mode int mode,
            TimestampAdjuster timestampAdjuster,
            TsPayloadReader.Factory payloadReaderFactory) {

        // Defaults: every PMT is loaded (tsPmtId -1), no hardware demux, DRM system 0 and an empty
        // license URL.
        this(mode, timestampAdjuster, payloadReaderFactory, -1, false, 0,"");
    }

    public IptvTsExtractor(@Mode int mode, TimestampAdjuster timestampAdjuster, TsPayloadReader.Factory payloadReaderFactory, int tsPmtId, boolean useHWDMX, @ExoDrmUtils.DrmSystem int drmSystem, String licenseUrl) {
        this.payloadReaderFactory = Assertions.checkNotNull(payloadReaderFactory);
        this.mode = mode;
        this.tsPmtId = tsPmtId;
        this.useHWDMX = useHWDMX;
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
        Log.d(TAG,"USEHWDMX = " + this.useHWDMX);
        textTimestampAdjusters = new ArrayList<>();


        // An immutable singleton is used here because these modes share one adjuster across all
        // programs.
        if (mode == MODE_SINGLE_PMT || mode == MODE_HLS) {
            timestampAdjusters = Collections.singletonList(timestampAdjuster);
        } else {
            timestampAdjusters = new ArrayList<>();
            timestampAdjusters.add(timestampAdjuster);
        }
        // The backing array is allocated once at full size, and the limit starts at 0, so the
        // buffer starts empty.
        tsPacketBuffer = new ParsableByteArray(new byte[BUFFER_SIZE], 0);
        trackIds = new SparseBooleanArray();
        trackPids = new SparseBooleanArray();
        tsPayloadReaders = new SparseArray<>();
        continuityCounters = new SparseIntArray();
        durationReader = new TsDurationReaderWrapper();
        pcrPid = -1;

        // Needed for CAS
        ecmEsList = new SparseArray<>();
        ecmReaders = new SparseArray<>();
        ecmDataList = new SparseArray<>();

        scrambleTsPayloadReaders = new SparseArray<>();


        trackCreationTimeStamp = 0;

        // Installs the factory's initial readers together with the PAT, CAT and SDT readers;
        // without them no PMT would ever be found.
        resetPayloadReaders();
    }


    /**
     * For each start offset from 0 to 187, looks for the sync byte at that offset and at the next
     * four multiples of 188. For example, sync bytes at 3, 191, 379, 567 and 755 match offset 3,
     * which is skipped so that read() starts on a packet boundary. The method returns false at
     * once after close().
     */
    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] buffer = tsPacketBuffer.getData();
        if (stopReading) {
            return false;
        }
        input.peekFully(
                buffer, /* offset= */ 0, /* length= */ TS_PACKET_SIZE * SNIFF_TS_PACKET_COUNT);
        for (int startPosCandidate = 0; startPosCandidate < TS_PACKET_SIZE; startPosCandidate++) {
            boolean isSyncBytePatternCorrect = true;
            for (int i = 0; i < SNIFF_TS_PACKET_COUNT; i++) {
                if (buffer[startPosCandidate + i * TS_PACKET_SIZE] != TS_SYNC_BYTE) {
                    isSyncBytePatternCorrect = false;
                    break;
                }
            }
            if (isSyncBytePatternCorrect) {
                input.skipFully(startPosCandidate);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the abort flag so that an extractor closed earlier can read again.
     */
    @Override
    public void init(ExtractorOutput output) {
        stopReading=false;
        this.output = output;
    }

    /**
     * Rebases each adjuster to timeUs if it has not yet seen a timestamp (offset still unset), or
     * if its offset is non-zero and its first sample time differs from timeUs. Buffered bytes,
     * continuity counters and partial reader state are then discarded, because the input resumes
     * at a new position.
     */
    @Override
    public void seek(long position, long timeUs) {
        Assertions.checkState(mode != MODE_HLS);
        for (int i = 0, n = timestampAdjusters.size(); i < n; i++) {
            TimestampAdjuster timestampAdjuster = timestampAdjusters.get(i);
            boolean hasNotEncounteredFirstTimestamp =
                    timestampAdjuster.getTimestampOffsetUs() == C.TIME_UNSET;
            if (hasNotEncounteredFirstTimestamp
                    || (timestampAdjuster.getTimestampOffsetUs() != 0
                    && timestampAdjuster.getFirstSampleTimestampUs() != timeUs)) {
                timestampAdjuster.reset(timeUs);
            }
        }
        // A seek to time 0 needs no target, because the caller repositions the input to the start.
        if (timeUs != 0 && tsBinarySearchSeeker != null) {
            tsBinarySearchSeeker.setSeekTargetUs(timeUs);
        }
        tsPacketBuffer.reset(0);
        continuityCounters.clear();
        for (int i = 0; i < tsPayloadReaders.size(); i++) {
            tsPayloadReaders.valueAt(i).seek();
        }
        for (int i = 0; i < scrambleTsPayloadReaders.size(); i++) {
            scrambleTsPayloadReaders.valueAt(i).seek();
        }
        bytesSinceLastSync = 0;
    }

    /**
     * Puts the reader maps back to their initial state; trackPids is left as it is.
     */
    @Override
    public void release() {
        resetPayloadReaders();
    }

    //AbortHandler
    private boolean stopReading;

    /**
     * Sets the abort flag: sniff() then returns false, and the buffer fill stops asking the input
     * for more bytes, so read() keeps returning RESULT_CONTINUE once buffered packets run out.
     */
    public void close() {
        stopReading = true;
    }
    /**
     * Parses at most one packet per call. The packet is routed to the first match among the
     * regular reader, the scramble reader and the ECM reader for its PID, and the buffer position
     * always ends at the packet's end.
     */
    @RequiresApi(api = 28)
    @SuppressLint("WrongConstant")
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {

        // A length of -1 means the input length is unknown; the duration scan and the rewind to
        // start then stay off.
        long inputLength = input.getLength();
        // After the tracks end, the duration reader, the seek map, the rewind and any pending
        // binary-search seek all run before packet parsing, and each may return its own result
        // instead.
        if (tracksEnded) {
            boolean canReadDuration = inputLength != C.LENGTH_UNSET && mode != MODE_HLS;
            if (canReadDuration && !durationReader.isDurationReadFinished()) {
                return durationReader.readDuration(input, seekPosition, pcrPid);
            }
            maybeOutputSeekMap(inputLength);
            // seek(0, 0) resets the readers first. RESULT_SEEK is only needed when the input is
            // not already at 0.
            if (pendingSeekToStart) {
                pendingSeekToStart = false;
                seek(/* position= */ 0, /* timeUs= */ 0);
               if (input.getPosition() != 0) {
                    seekPosition.position = 0;
                    return Extractor.RESULT_SEEK;
                }
            }
            if (tsBinarySearchSeeker != null && tsBinarySearchSeeker.isSeeking()) {
                return tsBinarySearchSeeker.handlePendingSeek(input, seekPosition);
            }
        }

        // Returns end of input when a full packet can no longer be buffered; a partial packet left
        // in the buffer is dropped.
        if (!fillBufferWithAtLeastOnePacket(input)) {
            return Extractor.RESULT_END_OF_INPUT;
        }
        // Moves the buffer position to the next sync byte; the packet end computed from it may lie
        // past the buffered bytes.
        int endOfPacket = findEndOfFirstTsPacketInBuffer();
        int limit = tsPacketBuffer.limit();
        int packetStart = tsPacketBuffer.getPosition();

        // Not a whole packet yet; the next call refills the buffer after compacting it.
        if (endOfPacket > limit) {
            return Extractor.RESULT_CONTINUE;
        }

        // Header bits: sync (8), transport error (1), payload unit start (1), priority (1), PID
        // (13), scrambling (2), adaptation field (1), payload (1), counter (4). For example,
        // header 0x47410010 gives unit start set, PID (0x410010 & 0x1FFF00) >> 8 = 256, payload
        // present and counter 0.
        int tsPacketHeader = tsPacketBuffer.readInt();

        int packetStartFlags = 0;
        // A set transport error indicator drops the whole packet. The flags bit 1 marks payload
        // unit start, 2 random access, 0x08 even key and 0x10 odd key.
        if ((tsPacketHeader & 0x800000) != 0) {
            tsPacketBuffer.setPosition(endOfPacket);
            return Extractor.RESULT_CONTINUE;
        }
        // Payload unit start indicator
        packetStartFlags |= (tsPacketHeader & 0x400000) != 0 ? TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR : 0;

        int pid = (tsPacketHeader & 0x1FFF00) >> 8;
        
        boolean scramble = false;
        // Scrambling value 0x40 marks the packet scrambled but adds no key flag. For example, a
        // last header byte of 0xD5 gives odd key (0xC0), no adaptation field, payload present and
        // counter 5.
        if ((tsPacketHeader & 0xC0) != 0) {
            scramble = true;
            // Scrambling control: even (0x08) or odd (0x10) key
            if ((tsPacketHeader & 0xC0) == 0x80) {
                packetStartFlags |= 0x08;
            } else if ((tsPacketHeader & 0xC0) == 0xC0) {
                packetStartFlags |= 0x10;
            }
        }
        boolean adaptationFieldExists = (tsPacketHeader & 0x20) != 0;
        boolean payloadExists = (tsPacketHeader & 0x10) != 0;
        // The reader maps are only consulted when the payload bit is set, while the ECM lookup
        // happens for every packet.
        TsPayloadReader payloadReader = payloadExists ? tsPayloadReaders.get(pid) : null;
        PesReaderScramble scrambleReader = payloadExists ? scrambleTsPayloadReaders.get(pid) : null;
        EcmReader ecmReader = ecmReaders.get(pid);

       // Until the tracks end, packets whose PID has no reader of any kind are skipped before
       // continuity tracking.
       if (payloadReader == null && scrambleReader == null && ecmReader == null && !tracksEnded) {
            tsPacketBuffer.setPosition(endOfPacket);
            return Extractor.RESULT_CONTINUE;
        }
        // A missing entry defaults to counter - 1, so the first packet on a PID counts as in
        // sequence. An equal counter marks a duplicate, which is dropped, and a gap resets the
        // PID's readers. For example, previous 15 and current 0 are in sequence because (15 + 1) &
        // 0x0F = 0, while previous 3 and current 5 form a discontinuity.
        if (mode != MODE_HLS) {
            int continuityCounter = tsPacketHeader & 0x0F;
            int previousCounter = continuityCounters.get(pid, continuityCounter - 1);
            continuityCounters.put(pid, continuityCounter);
            if (previousCounter == continuityCounter) {
                tsPacketBuffer.setPosition(endOfPacket);
                return Extractor.RESULT_CONTINUE;
            } else if (continuityCounter != ((previousCounter + 1) & 0x0F)) {
                Log.d(TAG, "Discontinuity Found !!!" + continuityCounter + " prev = " + previousCounter + " pid=" + pid + " seekingPayload=" + (payloadReader!=null) + " seekingScramble=" + (scrambleReader != null));
                if (payloadReader != null) {
                    payloadReader.seek();
                }
                if (scrambleReader != null) {
                    scrambleReader.seek();
                }
            }
        }

        // An adaptation field that runs past the packet end drops the packet; a length of 0 means
        // only the length byte is present.
        if (adaptationFieldExists) {
            int adaptationFieldLength = tsPacketBuffer.readUnsignedByte();
            int adaptationFieldEnd = tsPacketBuffer.getPosition() + adaptationFieldLength;
            if (adaptationFieldEnd > endOfPacket) {
                tsPacketBuffer.setPosition(endOfPacket);
                return Extractor.RESULT_CONTINUE;
            }
            if (adaptationFieldLength > 0) {
                // Only the first flags byte is examined; skipping to adaptationFieldEnd afterwards
                // also skips the PCR and any other fields.
                int adaptationfieldFlag = tsPacketBuffer.readUnsignedByte();
                // Random access indicator
                packetStartFlags |= (adaptationfieldFlag & 0x40) != 0 ? TsPayloadReader.FLAG_RANDOM_ACCESS_INDICATOR : 0;
            }
            // Leaves the buffer position at the first payload byte, which is where readers expect
            // to start.
            tsPacketBuffer.setPosition(adaptationFieldEnd);
        }

        if (payloadReader != null) {
            // Taken before consume(), because the PMT section in this very packet may end the
            // tracks, and that transition is what schedules the rewind below.
            boolean wasTracksEnded = tracksEnded;
            if (shouldConsumePacketPayload(pid)) {
                // The limit is narrowed so that the reader cannot read into the next buffered
                // packet, and it is restored right after so those bytes stay available.
                tsPacketBuffer.setLimit(endOfPacket);
                payloadReader.consume(tsPacketBuffer, packetStartFlags);
                tsPacketBuffer.setLimit(limit);

                // Check if we detected a corrupted sample
                if (payloadReader instanceof PesReaderClearDMX && ((PesReaderClearDMX) payloadReader).consumeCorruptSampleDetected()) {
                    PesReaderClearDMX clearReader = (PesReaderClearDMX) payloadReader;
                    String reason = clearReader.consumeCorruptSampleReason();
                    this.corruptSampleDetected = true;
                    this.corruptSampleReason = reason != null ? reason : "unknown";

                    Log.e(TAG, "Corrupt sample detected. pid=" + pid + " reason=" + this.corruptSampleReason);
                }
            }
            // The rewind needs known input length and does not apply in MODE_HLS, matching the
            // conditions for reading the duration.
            if (mode != MODE_HLS && !wasTracksEnded && tracksEnded && inputLength != C.LENGTH_UNSET) {
                pendingSeekToStart = true;
            }
        } else if (scrambleReader != null) {
            // Log the first and every 500th audio packet per PID
            if (scrambleReader.getTrackType() == C.TRACK_TYPE_AUDIO) {
                // Counts only packets of scramble readers with track type 1; the count feeds
                // logging only.
                int cnt = audioPktCounters.get(pid, 0) + 1;
                audioPktCounters.put(pid, cnt);
                if (cnt == 1 || cnt % 500 == 0) {
                    Log.d(TAG, "Audio TS packet pid=" + pid + " flags=0x" + Integer.toHexString(packetStartFlags) + " shouldConsume=" + shouldConsumePacketPayload(pid) + " total=" + cnt);
                }
            }
            // Runs only once the audio reader has a first presentation timestamp; teletext
            // adjusters whose offset is still 0 are rebased to it, so subtitles line up with
            // audio.
            if (scrambleReader.getFirstPresentationTimeStamp() != C.TIME_UNSET) {
                if (scrambleReader.getTrackType() == C.TRACK_TYPE_AUDIO) {
                    for (int i = 0; i < textTimestampAdjusters.size(); i++) {
                        TimestampAdjuster tsa = textTimestampAdjusters.get(i);
                        if (tsa.getTimestampOffsetUs() == 0) {
                            tsa.reset(scrambleReader.getFirstPresentationTimeStamp());
                        }
                    }
                }
            }

            // ECM (only set interim data)
            for (int i = 0; i < ecmEsList.size(); i++) {
                // Hands the latest ECM bytes (possibly null) from the first ECM PID with a pending
                // flag for this PID to the reader and clears that flag, so each ECM update is
                // delivered once; the break limits this to one ECM per packet.
                SparseBooleanArray pidlist = ecmEsList.valueAt(i);
                if (!pidlist.get(pid)) continue;
                pidlist.put(pid,false);
                int ecmPid = ecmEsList.keyAt(i);
                byte[] ecmData = ecmDataList.get(ecmPid);
                Log.d(TAG, "ECM data pushed to ES pid=" + pid + " from ECM pid=" + ecmPid + " ecmData=" + (ecmData==null?"null":"len="+ecmData.length));
                scrambleReader.setEcmData(ecmData);
                break;
            }

            // The same withholding rule as for regular readers applies, and the limit is again
            // narrowed to this packet.
            if (shouldConsumePacketPayload(pid)) {
                tsPacketBuffer.setLimit(endOfPacket);
                scrambleReader.consume(tsPacketBuffer, packetStartFlags);
                tsPacketBuffer.setLimit(limit);

                // Check if we detected a corrupted sample
                if (scrambleReader instanceof PesReaderClearDMX && ((PesReaderClearDMX) scrambleReader).consumeCorruptSampleDetected()) {
                    String reason = ((PesReaderClearDMX) scrambleReader).consumeCorruptSampleReason();
                    this.corruptSampleDetected = true;
                    this.corruptSampleReason = reason != null ? reason : "unknown";

                    Log.e(TAG, "Corrupt sample detected. pid=" + pid + " reason=" + this.corruptSampleReason);
                }
            }
        } else if (ecmReader != null) {
            // returnECM sees only this packet's bytes. A non-null result marks every elementary
            // PID tied to this ECM PID as pending, so their next packets pick it up.
            tsPacketBuffer.setLimit(endOfPacket);
            byte[] ecmData = ecmReader.returnECM(tsPacketBuffer);
            tsPacketBuffer.setLimit(limit);
            SparseBooleanArray pidlist = ecmEsList.get(pid);
            if (ecmData == null) {
                Log.w(TAG, "ECM pid=" + pid + ": returnECM returned null, skipping ES update");
            } else {
                for (int i = 0; i < pidlist.size(); i++) {
                    pidlist.put(pidlist.keyAt(i), true);
                }
                Log.d(TAG, "ECM pid=" + pid + ": stored ECM len=" + ecmData.length + " for " + pidlist.size() + " ES PIDs");
            }
            // Stored even when null, so later handovers for this ECM PID pass null until a new ECM
            // is returned.
            ecmDataList.put(pid, ecmData);
        }
        // Skips whatever the reader left unread, so the next call starts at the following packet.
        tsPacketBuffer.setPosition(endOfPacket);
        return Extractor.RESULT_CONTINUE;
    }


    // Internal methods.

    private void maybeOutputSeekMap(long inputLength) {
        // Runs once, after the duration scan has finished or could not run. A known duration
        // enables binary-search seeking; otherwise the stream is reported as unseekable with the
        // unset duration.
        if (!hasOutputSeekMap) {
            hasOutputSeekMap = true;
            if (durationReader.getDurationUs() != C.TIME_UNSET) {
                tsBinarySearchSeeker =
                        new TsBinarySearchSeekerWrapper(
                                durationReader.getPcrTimestampAdjuster(),
                                durationReader.getDurationUs(),
                                inputLength,
                                pcrPid);
                output.seekMap(tsBinarySearchSeeker.getSeekMap());
            } else {
                output.seekMap(new SeekMap.Unseekable(durationReader.getDurationUs()));
            }
        }
    }

    /**
     * Compacts first: when fewer than 188 bytes remain after the position, the unread bytes move
     * to the front. For example, position 9300 and limit 9350 leave 100 free bytes, so 50 bytes
     * are copied to offset 0 and the limit becomes 50. Reads then repeat until a whole packet is
     * buffered, since each read may return fewer bytes.
     */
    private boolean fillBufferWithAtLeastOnePacket(ExtractorInput input) throws IOException {
        byte[] data = tsPacketBuffer.getData();
        if (BUFFER_SIZE - tsPacketBuffer.getPosition() < TS_PACKET_SIZE) {
            int bytesLeft = tsPacketBuffer.bytesLeft();
            if (bytesLeft > 0) {
                System.arraycopy(data, tsPacketBuffer.getPosition(), data, 0, bytesLeft);
            }
            tsPacketBuffer.reset(data, bytesLeft);
        }
        while (tsPacketBuffer.bytesLeft() < TS_PACKET_SIZE) {
            // Abort returns true without reading more, so read() carries on with what is buffered
            // and then returns RESULT_CONTINUE.
            if(stopReading) {
                return true;
            }
            int limit = tsPacketBuffer.limit();
            int read = input.read(data, limit, BUFFER_SIZE - limit);
            // -1 from the input means end of input; returning false turns it into
            // RESULT_END_OF_INPUT in read().
            if (read == -1) {
                return false;
            }
            tsPacketBuffer.setLimit(limit + read);
        }
        return true;
    }

    /**
     * Bytes skipped before the sync byte add up across calls as long as no whole packet follows.
     * In MODE_HLS, more than 376 of them throw; for example, skipping 200 bytes and then 200 more
     * gives 400 and fails.
     */
    private int findEndOfFirstTsPacketInBuffer() throws ParserException {
        int searchStart = tsPacketBuffer.getPosition();
        int limit = tsPacketBuffer.limit();
        int syncBytePosition = TsUtil.findSyncBytePosition(tsPacketBuffer.getData(), searchStart, limit);
        tsPacketBuffer.setPosition(syncBytePosition);
        int endOfPacket = syncBytePosition + TS_PACKET_SIZE;
        if (endOfPacket > limit) {
            bytesSinceLastSync += syncBytePosition - searchStart;
            if (mode == MODE_HLS && bytesSinceLastSync > (TS_PACKET_SIZE * 2)) {
                throw ParserException.createForMalformedContainer(
                        "Cannot find sync byte. Most likely not a Transport Stream.", /* cause= */ null);
            }
        } else {
            bytesSinceLastSync = 0;
        }
        return endOfPacket;
    }

    /**
     * Payload is consumed in MODE_HLS, after tracks end, or for PIDs not registered as tracks;
     * section PIDs are never in trackPids, so PAT and PMT sections are always parsed.
     */
    private boolean shouldConsumePacketPayload(int packetPid) {
        return mode == MODE_HLS || tracksEnded || !trackPids.get(packetPid, false);
    }

    /**
     * The order matters: maps are cleared, factory readers are installed, then the PAT, CAT and
     * SDT readers are put last, so they win over any factory reader at PIDs 0, 1 and 17.
     */
    private void resetPayloadReaders() {
        trackIds.clear();
        tsPayloadReaders.clear();
        scrambleTsPayloadReaders.clear();
        ecmReaders.clear();
        ecmEsList.clear();
        SparseArray<TsPayloadReader> initialPayloadReaders =
                payloadReaderFactory.createInitialPayloadReaders();
        for (int i = 0, n = initialPayloadReaders.size(); i < n; i++) {
            tsPayloadReaders.put(initialPayloadReaders.keyAt(i), initialPayloadReaders.valueAt(i));
        }
        tsPayloadReaders.put(TS_PAT_PID, new SectionReader(new PatReader()));
        tsPayloadReaders.put(TS_CAT_PID, new SectionReader(new CatReader()));
        tsPayloadReaders.put(TS_SDT_PID, new SectionReader(new SdtReader()));
        id3Reader = null;
    }


    // TS PAT Parser
    private class PatReader implements SectionPayloadReader {
        /**
         * 256-byte scratch reused for every program entry; each entry fills only its first 4
         * bytes.
         */
        private final ParsableBitArray patScratch = new ParsableBitArray(new byte[256]);

        public void init(
                TimestampAdjuster timestampAdjuster,
                ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {
            // Do nothing.
        }

        @Override
        public void consume(ParsableByteArray sectionData) {

            // Only table ID 0 is a PAT; any other section on this PID is ignored.
            int tableId = sectionData.readUnsignedByte();
            if (tableId != 0x00) {
                return;
            }

            // Skips section length, transport stream ID, version, section number and last section
            // number, leaving only 4-byte program entries.
            sectionData.skipBytes(7);

            // Each entry is a 16-bit program number, 3 reserved bits and a 13-bit PID, so 8
            // remaining bytes mean 2 programs.
            int programCount = sectionData.bytesLeft() / 4;
            for (int i = 0; i < programCount; i++) {
                sectionData.readBytes(patScratch, 4);
                int programNumber = patScratch.readBits(16);
                patScratch.skipBits(3);
                // Program number 0 carries a network PID, not a PMT, so its PID is skipped.
                if (programNumber == 0) {
                    patScratch.skipBits(13);
                } else {
                    Log.d(TAG, "PAT programNumber: " + programNumber);
                    int pid = patScratch.readBits(13);
                    // With a PMT PID configured, only the matching entry is registered and
                    // counted, so remainingPmts reaches zero after that one PMT.
                    if(tsPmtId != -1){
                        if (tsPmtId == pid) {
                            Log.d(TAG, "PAT LoadOnly PMT: " + pid + " to payLoadReader");
                            tsPayloadReaders.put(pid, new SectionReader(new PmtReader(pid)));
                            remainingPmts++;
                        }
                    }
                    else{
                        Log.d(TAG, "PAT LoadALL PMT: " + pid + " to payLoadReader");
                        tsPayloadReaders.put(pid, new SectionReader(new PmtReader(pid)));
                        remainingPmts++;
                    }
                }
            }
            // Outside MODE_HLS the PAT reader removes itself, so repeated PAT sections cannot
            // register or count PMTs twice.
            if (mode != MODE_HLS) {
                tsPayloadReaders.remove(TS_PAT_PID);
            }
        }
    }

    // TS PMT Parser
    private class PmtReader implements SectionPayloadReader {
        /**
         * Descriptor tags recognised by readEsInfo; a tag not listed here is skipped using its
         * length byte.
         */
        private static final int TS_PMT_DESC_REGISTRATION = 0x05;
        private static final int TS_PMT_DESC_ISO639_LANG = 0x0A;
        private static final int TS_PMT_DESC_AC3 = 0x6A;
        private static final int TS_PMT_DESC_EAC3 = 0x7A;
        private static final int TS_PMT_DESC_DTS = 0x7B;
        private static final int TS_PMT_DESC_DVB_EXT = 0x7F;
        private static final int TS_PMT_DESC_DVBSUBS = 0x59;
        private static final int TS_PMT_DESC_DVBTTX = 0x56;
        private static final int TS_PMT_DESC_DVB_EXT_AC4 = 0x15;
        private static final int TS_PMT_DESC_CA = 0x09;
        /**
         * PID on which this PMT arrives; consume() removes the reader under this PID once the
         * section is parsed.
         */
        private final int pid;
        private final ParsableBitArray pmtScratch = new ParsableBitArray(new byte[256]);
        /**
         * Per-section scratch maps, cleared at the start of each section; trackIdToPidScratch
         * holds the lowest PID kept per stream type in MODE_HLS.
         */
        private final SparseArray<TsPayloadReader> trackIdToReaderScratch = new SparseArray<>();
        private final SparseIntArray trackIdToPidScratch = new SparseIntArray();
        // Widevine CA system ID (0xEDEF)
        private static final int PVT_WIDEVINE_CA_ID = 60911;
        // PlayReady CA system ID (0x9A04)
        private static final int PVT_PLAYREADY_CA_ID = 39428;
        // Widevine/PlayReady CA system ID (0xED9A)
        private static final int PVT_WV_PDY_CA_ID = 60826;

        /**
         * One reader per PMT PID, created by PatReader.
         */
        public PmtReader(int pid) {
            this.pid = pid;
        }

        /**
         * Kept empty: this reader takes the output, adjusters and ID generator from the enclosing
         * extractor.
         */
        public void init(
                TimestampAdjuster timestampAdjuster,
                ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {
            // Do nothing.

        }

        /**
         * Parses one PMT section: the header, program descriptors, then 5-byte elementary stream
         * entries, each followed by its descriptors. Readers are created for new tracks, and the
         * pending PMT count is decremented. CA descriptors change extractor fields as a side
         * effect, so encryption decisions depend on the order of descriptors and entries.
         */
        @RequiresApi(api = 28)
        @Override
        public void consume(ParsableByteArray sectionData) {


            //Table ID
            int tableId = sectionData.readUnsignedByte();

            // Only table ID 2 is a PMT section.
            if (tableId != 0x02) {
                return;
            }

            Log.d(TAG, "Mode =  " + mode);

            TimestampAdjuster timestampAdjuster;
            // The shared adjuster at index 0 serves single-PMT and HLS modes and the last pending
            // PMT. For example, with three PMTs in multi-PMT mode, the sections parsed while the
            // count is 3 and 2 each add a new adjuster, and the one parsed at 1 reuses index 0.
            if (mode == MODE_SINGLE_PMT || mode == MODE_HLS || remainingPmts == 1) {
                timestampAdjuster = timestampAdjusters.get(0);
            } else {
                timestampAdjuster = new TimestampAdjuster(Long.MAX_VALUE);
                timestampAdjusters.add(timestampAdjuster);
            }

            //Skip Syntax Indicators, Zero, Reserved and Section Length
            sectionData.skipBytes(2);

            // 2 bytes
            int programNumber = sectionData.readUnsignedShort();

            //Skip Reserved, Version Number, Current. N.i, Section Number, and Last Section Number
            sectionData.skipBytes(3);


            // 13 bits
            sectionData.readBytes(pmtScratch, 2);

            // The 3 reserved bits come before the 13-bit PCR PID, which is stored for the duration
            // reader and the seek map.
            pmtScratch.skipBits(3);
            pcrPid = pmtScratch.readBits(13);

            sectionData.readBytes(pmtScratch, 2);


            //12 bits
            pmtScratch.skipBits(4);
            // Program descriptors span this many bytes; readEsInfo leaves the position right after
            // them.
            int programInfoLength = pmtScratch.readBits(12);


            TsPayloadReader.EsInfo progInfo = readEsInfo(sectionData, programInfoLength);


            // Log the CA infos of the program
            for (int i = 0; i < progInfo.casInfos.size(); i++) {
                // Lists the CA entries collected by readEsInfo for the program descriptors;
                // logging only.
                Log.d(TAG, "<< PMT progInfo ca_system_id: "+ progInfo.casInfos.get(i).casSystemID);
                Log.d(TAG, "  PMT progInfo ca_ecm_pid: "+ progInfo.casInfos.get(i).casEcmPid);
                if (progInfo.casInfos.get(i).casPrivateData != null) {
                    Log.d(TAG, "  PMT progInfo ca_private_data: "+ new String(progInfo.casInfos.get(i).casPrivateData)+" >>");
                } else {
                    Log.d(TAG, "  PMT progInfo ca_private_data: NULL >>");
                }
            }


            // The ID3 reader uses the ID3 stream type as its track ID and is created only for the
            // first PMT after a reset.
            if (mode == MODE_HLS && id3Reader == null) {
                TsPayloadReader.EsInfo dummyEsInfo = new TsPayloadReader.EsInfo(TS_STREAM_TYPE_ID3, null, null, Util.EMPTY_BYTE_ARRAY);
                id3Reader = payloadReaderFactory.createPayloadReader(TS_STREAM_TYPE_ID3, dummyEsInfo);
                id3Reader.init(
                        timestampAdjuster, output, new TsPayloadReader.TrackIdGenerator(programNumber, TS_STREAM_TYPE_ID3, MAX_PID_PLUS_ONE));
            }
            this.trackIdToReaderScratch.clear();
            this.trackIdToPidScratch.clear();


            // Elementary stream entries
            int remainingEntriesLength = sectionData.bytesLeft();
            // An entry header needs 5 bytes; the loop stops when fewer remain. For example, 20
            // bytes with a first esInfoLength of 6 leave 9, and a second esInfoLength of 3 leaves
            // 1, which ends the loop.
            while (remainingEntriesLength >= 5) {

                //ES
                sectionData.readBytes(pmtScratch, 5);
                // Header layout: stream type (8), reserved (3), elementary PID (13), reserved (4),
                // ES info length (12).
                int streamType = pmtScratch.readBits(8);

                pmtScratch.skipBits(3);
                int elementaryPid = pmtScratch.readBits(13);

                pmtScratch.skipBits(4);
                int esInfoLength = pmtScratch.readBits(12);
                // The original stream type is passed so that CA private data in these descriptors
                // is filed as video or audio before the encryption check below uses it.
                TsPayloadReader.EsInfo esInfo = readEsInfo(sectionData, esInfoLength, streamType);
                // Private data stream: take the stream type from the descriptors
                if (streamType == 0x06) {
                    // A private-data stream takes the type derived from its descriptors, which is
                    // -1 when none was recognised; such entries are skipped further down.
                    streamType = esInfo.streamType;
                }
                DrmInitData drmInitData = null;
                CencEncryptionInfo tmpEncInfo = null;
                // Create CencEncryptionInfo for encrypted streams with CA private data
                // Video: 0x1B (H.264/AVC), 0x24 (H.265/HEVC)
                // Audio: 0x81 (AC3), 0x87 (E-AC3), 0x0F (AAC ADTS), 0x11 (AAC LATM)
                if (streamType == TS_STREAM_TYPE_H264 || streamType == TS_STREAM_TYPE_H265) {
                    // Video stream
                    if (videoCaPrivateData == null) {
                        // The video check reads private data and CA system ID left by any earlier
                        // descriptor, not only by this entry's descriptors, because both are
                        // extractor fields.
                        Log.w(TAG, "Video stream type=0x" + Integer.toHexString(streamType) + " pid=" + elementaryPid + " has NO CA private data \u2014 will be created as CLEAR reader");
                    } else if (caSystemId == PVT_WIDEVINE_CA_ID || caSystemId == PVT_WV_PDY_CA_ID) {
                        Log.d(TAG, "Creating video CencEncryptionInfo: streamType=0x" + Integer.toHexString(streamType) + " caSystemId=0x" + Integer.toHexString(caSystemId) + " pid=" + elementaryPid);
                        tmpEncInfo = new CencEncryptionInfo(videoCaPrivateData, caSystemId, true, drmSystem, licenseUrl);
                        videoEncInfo = tmpEncInfo;
                    } else {
                        Log.w(TAG, "Video stream type=0x" + Integer.toHexString(streamType) + " has CA private data but caSystemId=0x" + Integer.toHexString(caSystemId) + " is not Widevine (0xEDEF), skipping CencEncryptionInfo");
                    }
                } else if (streamType == TS_STREAM_TYPE_AC3 || streamType == TS_STREAM_TYPE_E_AC3 || streamType == TS_STREAM_TYPE_AAC_ADTS || streamType == TS_STREAM_TYPE_AAC_LATM) {
                    // Audio stream (AC3 0x81, E-AC3 0x87, AAC 0x0F/0x11)
                    if (audioCaPrivateData != null) {
                        // Only the first listed CA system ID qualifies for audio, and audioEncInfo
                        // is built only once, so later audio entries get null encryption info.
                        Log.d(TAG, "Audio stream type=0x" + Integer.toHexString(streamType) + " caSystemId=0x" + Integer.toHexString(caSystemId) + " pid=" + elementaryPid);
                        if (caSystemId == PVT_WIDEVINE_CA_ID) {
                            if (audioEncInfo == null) {
                                Log.d(TAG, "Creating audio CencEncryptionInfo for stream type=0x" + Integer.toHexString(streamType));
                                tmpEncInfo = new CencEncryptionInfo(audioCaPrivateData, caSystemId, false, drmSystem, licenseUrl);
                                audioEncInfo = tmpEncInfo;
                            }
                        }
                    }
                }

                remainingEntriesLength -= esInfoLength + 5;
                Log.d(TAG, "<<PMT streamType:" + streamType);
                Log.d(TAG, "  PMT elementaryPid:" + elementaryPid);
                Log.d(TAG, "  PMT esInfoLength:" + esInfoLength);
                Log.d(TAG, "  PMT esInfo:" + new String(esInfo.descriptorBytes) + ">>");

                // MODE_HLS keys tracks by stream type, so one track per type; other modes key by
                // PID, so a PID already registered keeps its reader when the PMT repeats.
                int trackId = (mode == MODE_HLS) ? streamType : elementaryPid;
                if (trackIds.get(trackId)) {
                    continue;
                }

                if (streamType == -1)
                    continue;

                // In MODE_HLS only the lowest PID per stream type is kept.
                if (mode == MODE_HLS && elementaryPid >= trackIdToPidScratch.get(trackId, MAX_PID_PLUS_ONE))
                    continue;

                // The PID is recorded before the reader exists, so the HLS lowest-PID comparison
                // sees it for later entries in this section.
                Log.d(TAG, "PMT: " + trackId+" esPID:"+elementaryPid);
                trackIdToPidScratch.put(trackId, elementaryPid);

                // Every entry is first wrapped in PesReaderClearDMX, with the encryption info if
                // any. A track type of -1 falls back to a factory reader instead.
                PesReaderScramble scrambleReader = new PesReaderClearDMX(streamType, esInfo, tmpEncInfo);
                if (scrambleReader.getTrackType() != C.TRACK_TYPE_UNKNOWN) {
                    // Audio and video share the program's timestamp adjuster, other tracks get their own
                    if (scrambleReader.getTrackType() == C.TRACK_TYPE_AUDIO || scrambleReader.getTrackType() == C.TRACK_TYPE_VIDEO) {
                        // Track types 1 and 2 use the program's adjuster, so their timestamps
                        // share one timeline.
                        scrambleReader.init(timestampAdjuster, output, new TsPayloadReader.TrackIdGenerator(programNumber, trackId, MAX_PID_PLUS_ONE));
                    } else {
                        // Other track types get a new adjuster appended to timestampAdjusters;
                        // teletext tracks are also listed in textTimestampAdjusters so read() can
                        // rebase them to audio time.
                        TimestampAdjuster timestampAdjuster1 = new TimestampAdjuster(Long.MAX_VALUE);
                        timestampAdjusters.add(timestampAdjuster1);

                        if (scrambleReader.getMimeType().equals("application/dvbttx")) {
                            textTimestampAdjusters.add(timestampAdjuster1);
                        }
                        scrambleReader.init(timestampAdjuster1, output, new TsPayloadReader.TrackIdGenerator(programNumber, trackId, MAX_PID_PLUS_ONE));

                    }
                    // Stored in the scramble map rather than tsPayloadReaders, so read() routes
                    // this PID through its second branch.
                    scrambleTsPayloadReaders.put(elementaryPid, scrambleReader);
                    trackIds.put(trackId, true);
                    trackPids.put(elementaryPid, true);
                } else {
                    // The factory may return null for an unsupported type. The entry is then
                    // skipped without marking its track ID, so a later PMT section will try again.
                    TsPayloadReader pesReader = payloadReaderFactory.createPayloadReader(streamType, esInfo);
                    if (pesReader == null) {
                        continue;
                    }
                    pesReader.init(
                            timestampAdjuster, output, new TsPayloadReader.TrackIdGenerator(programNumber, trackId, MAX_PID_PLUS_ONE));

                    // Register the reader under its elementary PID
                    tsPayloadReaders.put(elementaryPid, pesReader);
                    trackIds.put(trackId, true);
                    trackPids.put(elementaryPid, true);
                }
            }
            // The PMT reader removes itself. Single-PMT mode forces the count to 0; other modes
            // decrement it, so tracks end once every registered PMT has been parsed.
            tsPayloadReaders.remove(pid);
            remainingPmts = mode == MODE_SINGLE_PMT ? 0 : remainingPmts - 1;
            if (remainingPmts == 0) {
                Log.d(TAG, "output.endTracks()");
                output.endTracks();
                tracksEnded = true;
            }
        }

        /**
         * Program-level descriptors: with a component type of -1, no CA private data is stored as
         * video or audio.
         */
        @RequiresApi(api = 9)
        private TsPayloadReader.EsInfo readEsInfo(ParsableByteArray data, int length){
            return readEsInfo(data, length, -1);
        }

        @RequiresApi(api = 9)
        private TsPayloadReader.EsInfo readEsInfo(ParsableByteArray data, int length, int componentStreamType) {
            // The end is capped at the section limit, so an oversized length cannot read past the
            // section.
            int descriptorsStartPosition = data.getPosition();
            int descriptorsEndPosition = Math.min(descriptorsStartPosition + length, data.limit());

            int streamType = -1;
            String language = null;
            int ca_system_id = -1;
            int ca_ecm_pid = -1;
            byte[] ca_private_data = null;
            List<TsPayloadReader.DvbSubtitleInfo> dvbSubtitleInfos = null;
            List<TsPayloadReader.PMTCasInfo> pmtCasInfos = new ArrayList<>();
            // Each descriptor is a tag byte, a length byte and the body. A body that overruns the
            // end stops the loop, and after each descriptor the position jumps to its end whatever
            // the branch read.
            while (descriptorsEndPosition - data.getPosition() >= 2) {
                int descriptorTag = data.readUnsignedByte();

                int descriptorLength = data.readUnsignedByte();
                int positionOfNextDescriptor = data.getPosition() + descriptorLength;
                if (positionOfNextDescriptor > descriptorsEndPosition) {
                    break;
                }
                // A registration descriptor needs at least 4 bytes for its format identifier; an
                // unknown identifier leaves the stream type unchanged.
                if (descriptorTag == TS_PMT_DESC_REGISTRATION && descriptorLength >= 4) {
                    // registration_descriptor
                    long formatIdentifier = data.readUnsignedInt();
                    // STREAM_TYPE_AC3 for Dolby Digital & STREAM_TYPE_E_AC3 for EAC3 & STREAM_TYPE_AC4 for Dolby AC4 & STREAM_TYPE_HEVC
                    if (formatIdentifier == AC3_FORMAT_IDENTIFIER) {
                        streamType = TS_STREAM_TYPE_AC3;
                    } else if (formatIdentifier == E_AC3_FORMAT_IDENTIFIER) {
                        streamType = TS_STREAM_TYPE_E_AC3;
                    } else if (formatIdentifier == AC4_FORMAT_IDENTIFIER) {
                        streamType = TS_STREAM_TYPE_AC4;
                    } else if (formatIdentifier == HEVC_FORMAT_IDENTIFIER){
                        streamType = TS_STREAM_TYPE_H265;
                    }
                } else if (descriptorTag == TS_PMT_DESC_AC3) {
                    // When several descriptors set a type, the last one read wins.
                    streamType = TS_STREAM_TYPE_AC3;
                } else if (descriptorTag == TS_PMT_DESC_EAC3) {
                    streamType = TS_STREAM_TYPE_E_AC3;
                } else if (descriptorTag == TS_PMT_DESC_DVB_EXT && descriptorLength >= 1) {
                    // extension_descriptor
                    int descriptorTagExt = data.readUnsignedByte();
                    if (descriptorTagExt == TS_PMT_DESC_DVB_EXT_AC4) {
                        streamType = TS_STREAM_TYPE_AC4;
                    }
                } else if (descriptorTag == TS_PMT_DESC_DTS) {
                    streamType = TS_STREAM_TYPE_DTS;
                } else if (descriptorTag == TS_PMT_DESC_ISO639_LANG && descriptorLength >= 3) {
                    // ISO_639_language_descriptor
                    language = data.readString(3).trim();
                } else if (descriptorTag == TS_PMT_DESC_DVBSUBS) {
                    // Subtitle entries are 8 bytes each: language (3), subtitling type (1) and 4
                    // initialization bytes; a 16-byte descriptor yields 2 entries.
                    streamType = TS_STREAM_TYPE_DVBSUBS;
                    dvbSubtitleInfos = new ArrayList<>();
                    while (positionOfNextDescriptor - data.getPosition() >= 8) {
                        String dvbLanguage = data.readString(3).trim();
                        int dvbSubtitlingType = data.readUnsignedByte();
                        byte[] initializationData = new byte[4];
                        data.readBytes(initializationData, /* offset= */ 0, 4);
                        dvbSubtitleInfos.add(
                                new TsPayloadReader.DvbSubtitleInfo(dvbLanguage, dvbSubtitlingType, initializationData));
                    }
                } else if (descriptorTag == TS_PMT_DESC_DVBTTX) {
                    // Teletext entries are 5 bytes: language (3), a byte holding the type in its
                    // upper 5 bits and the magazine in its lower 3 bits, then the page number. For
                    // example, 0x11 gives type 2 and magazine 1.
                    streamType = TS_STREAM_TYPE_DVBTTX;
                    dvbSubtitleInfos = new ArrayList<>();
                    while (positionOfNextDescriptor - data.getPosition() >= 5) {
                        String dvbLanguage = data.readString(3).trim();
                        byte tmpTtxInfo = (byte) data.readUnsignedByte();
                        byte ttxType = (byte)(tmpTtxInfo >>> 3);
                        byte ttxMagNum = (byte)(tmpTtxInfo & 0x07);
                        byte ttxPageNumber = (byte)data.readUnsignedByte();
                        dvbSubtitleInfos.add(
                                new TsPayloadReader.DvbSubtitleInfo(dvbLanguage, ttxType,
                                        new byte[] {ttxType, ttxMagNum, ttxPageNumber}));
                    }
                } else if (descriptorTag == TS_PMT_DESC_CA) {
                    // CA descriptor parsing - only set interim data
                    ParsableBitArray esScratch = new ParsableBitArray(new byte[4]);
                    // Each pass reads a 4-byte head: the 16-bit CA system ID, then either 16
                    // skipped bits for the three listed IDs or 3 reserved bits and a 13-bit ECM
                    // PID for any other ID.
                    while (positionOfNextDescriptor - data.getPosition() >= 4) {
                        //Read 4
                        data.readBytes(esScratch, 4);
                        // CA_system_ID: 16 bits
                        caSystemId = esScratch.readBits(16);
                        if (caSystemId == PVT_WIDEVINE_CA_ID || caSystemId == PVT_PLAYREADY_CA_ID || caSystemId == PVT_WV_PDY_CA_ID) {
                            esScratch.skipBits(16);
                            Log.d(TAG, "CA descriptor: caSystemId=0x" + Integer.toHexString(caSystemId) + " (Widevine/PlayReady, no ECM PID) componentStreamType=0x" + Integer.toHexString(componentStreamType & 0xFF));
                        } else {
                            // Skip reserved
                            esScratch.skipBits(3);
                            // ECM_PID: 13 bits
                            ca_ecm_pid = esScratch.readBits(13);
                            Log.d(TAG, "CA descriptor: caSystemId=0x" + Integer.toHexString(caSystemId) + " ca_ecm_pid=" + ca_ecm_pid + " componentStreamType=0x" + Integer.toHexString(componentStreamType & 0xFF));
                        }


                        //Read Private Data
                        int ca_private_data_size = positionOfNextDescriptor - data.getPosition();
                        // The remaining descriptor bytes are CA private data. They are kept as
                        // video or audio data according to the component stream type; at program
                        // level (-1) they are skipped.
                        if (ca_private_data_size > 0 && (componentStreamType == TS_STREAM_TYPE_H264 || componentStreamType == TS_STREAM_TYPE_H265)) {
                            videoCaPrivateData = new byte[ca_private_data_size];
                            data.readBytes(videoCaPrivateData, 0, ca_private_data_size);
                            Log.d(TAG, "Video CA private data set for stream type 0x" + Integer.toHexString(componentStreamType)+ " size=" + ca_private_data_size);
                        } else if (ca_private_data_size > 0 && (componentStreamType == TS_STREAM_TYPE_AC3 || componentStreamType == TS_STREAM_TYPE_E_AC3 || componentStreamType == TS_STREAM_TYPE_AAC_ADTS || componentStreamType == TS_STREAM_TYPE_AAC_LATM)) {
                            audioCaPrivateData = new byte[ca_private_data_size];
                            data.readBytes(audioCaPrivateData, 0, ca_private_data_size);
                            Log.d(TAG, "Audio CA private data set for stream type 0x" + Integer.toHexString(componentStreamType)+ " size=" + ca_private_data_size);
                        } else if (ca_private_data_size > 0) {
                            // Log when private data is present but stream type is not handled
                            Log.w(TAG, "CA private data IGNORED: componentStreamType=0x" + Integer.toHexString(componentStreamType & 0xFF) + " size=" + ca_private_data_size + " (must be at ES-level, not program-level, for encryption to work)");
                            data.skipBytes(ca_private_data_size);
                        } else {
                            Log.d(TAG, "CA descriptor: no private data (ca_private_data_size=0)");
                        }
                    }
                }
                data.setPosition(positionOfNextDescriptor);

            }

            // Leaves the position at the end of this descriptor block, so the caller's next read
            // starts at the next ES entry. The returned info carries a copy of the raw descriptor
            // bytes.
            data.setPosition(descriptorsEndPosition);

            return new TsPayloadReader.EsInfo(streamType, language,
                    dvbSubtitleInfos, Arrays.copyOfRange(data.getData(), descriptorsStartPosition, descriptorsEndPosition),pmtCasInfos);
        }
    }


    private class CatReader implements SectionPayloadReader {
        /**
         * 256-byte scratch reused for the header and for each descriptor head.
         */
        private final ParsableBitArray catScratch;

        /**
         * Created at each reset of the payload readers for PID 1.
         */
        public CatReader() {
            Log.d(TAG, "CatReader Called");
            catScratch = new ParsableBitArray(new byte[256]);
        }

        public void init(
                TimestampAdjuster timestampAdjuster,
                ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {
            Log.d(TAG, "CatReader Init");
        }

        /**
         * Parses the header, then walks the CA descriptors, logging each CA system ID and CA PID;
         * nothing is stored, and the reader removes itself after the first section.
         */
        @Override
        public void consume(ParsableByteArray sectionData) {
            Log.d(TAG, "CAT Consume");
            //Has to be 01
            sectionData.readUnsignedByte();

            // Header fields are read into scratch values that are used only for logging or not at
            // all.
            sectionData.readBytes(catScratch, 5);

            catScratch.skipBits(4); //Reserved
            catScratch.readBits(12); //CAT length

            catScratch.skipBits(18); //Reserved, version number, cur_next_indicator, section number, last section number
            int tsid = catScratch.readBits(5);

            sectionData.readBytes(catScratch, 2);
            int odNetWorkId = catScratch.readBits(8);
            int oDIndicator = catScratch.readBits(8);

            while (sectionData.bytesLeft() >= 2) {
                sectionData.readBytes(catScratch, 2);

                int des_tag = catScratch.readBits(8);
                int des_len = catScratch.readBits(8);

                int descriptorStartPos = sectionData.getPosition();
                int descriptorEndPos = descriptorStartPos + des_len;
                // A descriptor shorter than the 4-byte CA head, or one that overruns the section,
                // ends the walk.
                if (des_len < 4 || descriptorEndPos > sectionData.limit()) {
                    break;
                }

                sectionData.readBytes(catScratch, 4);
                int ca_id = catScratch.readBits(16);
                catScratch.skipBits(3); //Reserved
                int ca_pid = catScratch.readBits(13);
                Log.d(TAG, "CA_ID:" + ca_id+ " CA_PID:"+ca_pid);

                // Any bytes after the 4-byte head are private data, skipped by moving to the
                // descriptor end.
                sectionData.skipBytes(descriptorEndPos - sectionData.getPosition());
            }

            // After this the CAT is parsed once per reset; later CAT sections find no reader.
            tsPayloadReaders.remove(TS_CAT_PID);
        }
    }


    private class SdtReader implements SectionPayloadReader {

        /**
         * 256-byte scratch; a descriptor body is at most 255 bytes, so it always fits.
         */
        private final ParsableBitArray sdtScratch;
        private int tableId;
        public SdtReader() {
            Log.d(TAG, "SdtReader Called");
            sdtScratch = new ParsableBitArray(new byte[256]);
        }

        public void init(
                TimestampAdjuster timestampAdjuster,
                ExtractorOutput extractorOutput,
                TsPayloadReader.TrackIdGenerator idGenerator) {
            Log.d(TAG, "SdtReader Init");
        }
        @Override
        public void consume(ParsableByteArray sectionData) {
            // Any table ID is accepted here; it is only logged.
            tableId = sectionData.readUnsignedByte();
            Log.d(TAG, "SDT tableId:" + tableId);

            sectionData.readBytes(sdtScratch, 2);
            //Syntax Indicator, 0, Reserved
            sdtScratch.skipBits(4);
            int section_len = sdtScratch.readBits(12); //SDT section length
            Log.d(TAG, "Sdt section_len:" + section_len);

            sectionData.readBytes(sdtScratch,2);
            int transport_stream_id = sdtScratch.readBits(16);
            Log.d(TAG, "Sdt transport_stream_id:" + transport_stream_id);

            //Reserved, Version Number, Current. N.i, Section Number, Last Section
            sectionData.skipBytes(3);

            // Reads 3 bytes: the 16-bit original network ID and one reserved byte, leaving the
            // position at the first service entry.
            sectionData.readBytes(sdtScratch,3);
            int original_network_id = sdtScratch.readBits(16);
            Log.d(TAG, "Sdt original_network_id:" + original_network_id);

            int remainingEntriesLength = sectionData.getPosition() + sectionData.bytesLeft();

            while(sectionData.getPosition()<remainingEntriesLength && sectionData.bytesLeft() >= 5) {
                // Service entry: service ID (16), 12 bits of flags skipped, then the 12-bit length
                // of its descriptor loop.
                sectionData.readBytes(sdtScratch,5);
                int service_id = sdtScratch.readBits(16);
                sdtScratch.skipBits(12);

                int descriptors_loop_length = sdtScratch.readBits(12);
                int section_end_pos = sectionData.getPosition() + descriptors_loop_length;
                Log.d(TAG, "Sdt: service_id:" + service_id);
                while(sectionData.getPosition()<section_end_pos && sectionData.bytesLeft() >= 2){
                    sectionData.readBytes(sdtScratch, 2);
                    int des_tag = sdtScratch.readBits(8);
                    int des_len = sdtScratch.readBits(8);
                    Log.d(TAG, "Sdt service des_tag:" + des_tag + " des_len:" + des_len);
                    // A descriptor longer than the remaining bytes moves the position to the
                    // limit, which ends both loops.
                    if (des_len > sectionData.bytesLeft()) {
                        sectionData.setPosition(sectionData.limit());
                        break;
                    }
                    sectionData.readBytes(sdtScratch,des_len);
                    //Service Descriptor
                    if(des_tag == 0x48 && des_len >= 3){
                    // Service descriptor: service type, provider name length and name, then
                    // service name length and name. Each length is checked against the descriptor
                    // length; for example, with des_len 10, names of 3 and 4 bytes fit exactly
                    // because 3 + 4 + 3 = 10.
                    int service_type = sdtScratch.readBits(8);
                    //length of service provider name
                    int service_provider_name_length = sdtScratch.readBits(8);
                    // A failed check only skips logging; the body has already been read as a
                    // whole, so the next descriptor still starts in the right place.
                    if (service_provider_name_length + 3 > des_len) {
                        continue;
                    }
                    byte[] service_provider_name = new byte[service_provider_name_length];
                    sdtScratch.readBytes(service_provider_name,0,service_provider_name_length);
                    int service_name_length = sdtScratch.readBits(8);
                    if (service_provider_name_length + service_name_length + 3 > des_len) {
                        continue;
                    }
                    byte[] service_name = new byte[service_name_length];
                    sdtScratch.readBytes(service_name,0,service_name_length);
                    Log.d(TAG, "Sdt service type:" + service_type);
                    Log.d(TAG, "Sdt service provider:" + new String(service_provider_name));
                    Log.d(TAG, "Sdt service name:" + new String(service_name));
                    }
                }
            }

            // The SDT reader removes itself, so only the first SDT after a reset is parsed.
            tsPayloadReaders.remove(TS_SDT_PID);

        }
    }

}
