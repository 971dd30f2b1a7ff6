/*
 * Wraps one MPEG-TS elementary stream: the constructor maps the stream type to a track type, a
 * MIME type and an ElementaryStreamReader, choosing the Cenc reader variants when encryption info
 * is given. init then wraps that reader in a PesReader, or builds a SectionReader for the SCTE-35
 * type, and seek, consume and the first-timestamp query are all forwarded to it, so init must run
 * before any of them. H.264 and H.265 streams also get caption formats parsed from the stream's
 * descriptors and passed to their SeiReader. The Cenc video readers can afterwards be polled for
 * corrupt samples.
 */
package com.branovex.media3.exoplayer.source.iptv;

import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.ParserException;
import com.branovex.media3.common.util.CodecSpecificDataUtil;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.common.util.TimestampAdjuster;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.ts.Ac3CencReader;
import com.branovex.media3.extractor.ts.Ac3Reader;
import com.branovex.media3.extractor.ts.Ac4Reader;
import com.branovex.media3.extractor.ts.AdtsCencReader;
import com.branovex.media3.extractor.ts.AdtsReader;
import com.branovex.media3.extractor.ts.CencEncryptionInfo;
import com.branovex.media3.extractor.ts.DtsReader;
import com.branovex.media3.extractor.ts.DvbSubtitleReader;
import com.branovex.media3.extractor.ts.DvbTeletextReader;
import com.branovex.media3.extractor.ts.ElementaryStreamReader;
import com.branovex.media3.extractor.ts.H262Reader;
import com.branovex.media3.extractor.ts.H264CencReader;
import com.branovex.media3.extractor.ts.H264Reader;
import com.branovex.media3.extractor.ts.H265CencReader;
import com.branovex.media3.extractor.ts.H265Reader;
import com.branovex.media3.extractor.ts.LatmCencReader;
import com.branovex.media3.extractor.ts.LatmReader;
import com.branovex.media3.extractor.ts.MpegAudioReader;
import com.branovex.media3.extractor.ts.PassthroughSectionPayloadReader;
import com.branovex.media3.extractor.ts.PesReader;
import com.branovex.media3.extractor.ts.SectionReader;
import com.branovex.media3.extractor.ts.SeiReader;
import com.branovex.media3.extractor.ts.TsPayloadReader;

import java.util.ArrayList;
import java.util.List;

public final class PesReaderClearDMX extends PesReaderScramble {

  private static final String TAG = "PesReaderClearDMX";

  private static final int HEADER_SIZE = 9;
  private static final int MAX_HEADER_EXTENSION_SIZE = 10;
  private static final int PES_SCRATCH_SIZE = 10;
  private static final int DVB_PACKET_SIZE = 188;

  /**
   * Matched by getClosedCaptionFormats to find the caption service descriptor among the stream's
   * descriptors.
   */
  private static final int DESCRIPTOR_TAG_CAPTION_SERVICE = 0x86;

  /**
   * Stays -1 for unrecognized stream types; getTrackType returns it unchanged.
   */
  private int trackType;
  private int pid = -1;
  private String trackMimeType;

  /**
   * Stays null for stream type 134 and for unrecognized types, so the corrupt-sample methods fall
   * through to false and null for them.
   */
  private ElementaryStreamReader esReader = null;
  /**
   * Only assigned in init; until then every forwarding method would dereference null.
   */
  private TsPayloadReader pesReader = null;

  private int streamType;

  /**
   * Only AAC ADTS (15), AAC LATM (17), H.264 (27), H.265 (36), AC-3 (129) and E-AC-3 (135) switch
   * to a Cenc reader when encryptionInfo is non-null; every other type gets its clear reader even
   * when encryption info is supplied.
   */
  public PesReaderClearDMX(int streamType, TsPayloadReader.EsInfo esInfo, @Nullable CencEncryptionInfo encryptionInfo) {
    this.streamType = streamType;

    switch (streamType) {
      case IptvTsExtractor.TS_STREAM_TYPE_MPA:
      case IptvTsExtractor.TS_STREAM_TYPE_MPA_LSF:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/mpeg";
        esReader = new MpegAudioReader(esInfo.language);
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_HDMV_DTS:
      case IptvTsExtractor.TS_STREAM_TYPE_DTS:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/vnd.dts";
        esReader = new DtsReader(esInfo.language);
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_AAC_ADTS:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/mp4a-latm";
        if (encryptionInfo == null) {
          Log.d(TAG, "Creating AAC ADTS Reader for CLEAR content");
          esReader = new AdtsReader(false, esInfo.language);
        } else {
          Log.d(TAG, "Creating AAC ADTSCenc Reader with encryption");
          esReader = new AdtsCencReader(false, esInfo.language, encryptionInfo);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_AAC_LATM:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/mp4a-latm";
        if (encryptionInfo == null) {
          Log.d(TAG, "Creating AAC LATM Reader for CLEAR content");
          esReader = new LatmReader(esInfo.language);
        } else {
          Log.d(TAG, "Creating AAC LATM Cenc Reader with encryption");
          esReader = new LatmCencReader(esInfo.language, encryptionInfo);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_H262:
        trackType = C.TRACK_TYPE_VIDEO;
        trackMimeType = "video/mpeg2";
        esReader = new H262Reader();
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_H264:
        trackType = C.TRACK_TYPE_VIDEO;
        trackMimeType = "video/avc";

        if (encryptionInfo == null) {
          Log.d(TAG, "Creating H264 Reader ");
          // Caption formats are read from the descriptors here, in the constructor, so the
          // SeiReader knows its caption tracks before init creates any outputs.
          esReader = new H264Reader(new SeiReader(getClosedCaptionFormats(esInfo)), true, false);
        } else {
          Log.d(TAG, "Creating H264Cenc Reader ");
          esReader = new H264CencReader(new SeiReader(getClosedCaptionFormats(esInfo)), true, false, encryptionInfo);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_AC3:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/ac3";
        if (encryptionInfo == null) {
          Log.d(TAG, "Creating AC3 Reader");
          esReader = new Ac3Reader(esInfo.language);
        } else {
          Log.d(TAG, "Creating AC3Cenc Reader with encryption");
          esReader = new Ac3CencReader(esInfo.language, encryptionInfo);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_E_AC3:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/eac3";
        if (encryptionInfo == null) {
          Log.d(TAG, "Creating E-AC3 Reader");
          // Same reader class as stream type 129; only the recorded MIME type differs.
          esReader = new Ac3Reader(esInfo.language);
        } else {
          Log.d(TAG, "Creating E-AC3 Cenc Reader with encryption");
          esReader = new Ac3CencReader(esInfo.language, encryptionInfo);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_H265:
        trackType = C.TRACK_TYPE_VIDEO;
        trackMimeType = "video/hevc";
        if (encryptionInfo == null) {
          Log.d(TAG, "Creating H265 Reader ");
          esReader = new H265Reader(new SeiReader(getClosedCaptionFormats(esInfo)), true);
        } else {
          Log.d(TAG, "Creating H265Cenc Reader ");
          esReader = new H265CencReader(new SeiReader(getClosedCaptionFormats(esInfo)), encryptionInfo, true);
        }
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_AC4:
        trackType = C.TRACK_TYPE_AUDIO;
        trackMimeType = "audio/ac4";
        esReader = new Ac4Reader(esInfo.language);
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_SPLICE_INFO:
        // No esReader is created; init sees this MIME type and builds a section reader instead.
        trackType = C.TRACK_TYPE_METADATA;
        trackMimeType = "application/x-scte35";
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_DVBSUBS:
        trackType = C.TRACK_TYPE_TEXT;
        trackMimeType = "application/dvbsubs";
        esReader = new DvbSubtitleReader(esInfo.dvbSubtitleInfos);
        break;

      case IptvTsExtractor.TS_STREAM_TYPE_DVBTTX:
        trackType = C.TRACK_TYPE_TEXT;
        trackMimeType = "application/dvbttx";
        esReader = new DvbTeletextReader(esInfo.dvbSubtitleInfos);
        break;

      default:
        // The empty MIME type is still not the SCTE-35 value, so init wraps the null esReader in a
        // PesReader.
        trackType = C.TRACK_TYPE_UNKNOWN;
        trackMimeType = "";
        break;
    }

    Log.d(TAG, "PesReaderClearDMX created. trackType:" + trackType + " mimeType: " + trackMimeType);
  }

  @Override
  public int getTrackType() {
    return trackType;
  }

  @Override
  public String getMimeType() {
    return trackMimeType;
  }

  @Override
  public long getFirstPresentationTimeStamp() {
    return pesReader.getFirstPresentationTimeStamp();
  }

  private int consumeCount=0; // tmp diag

  @Override
  public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                   TsPayloadReader.TrackIdGenerator idGenerator) {
    final byte[] dummyCodecConfig = new byte[] { (byte)0 };

    // Reference comparison against the same literal assigned in the constructor, which selects the
    // section path only for stream type 134.
    if (trackMimeType != "application/x-scte35") {
      pesReader = new PesReader(esReader);
    } else {
      pesReader = new SectionReader(new PassthroughSectionPayloadReader("application/x-scte35"));
    }

    // The adjuster is reset before the inner reader's init, so the inner reader starts from this
    // reset state.
    timestampAdjuster.reset(Long.MAX_VALUE);
    pesReader.init(timestampAdjuster, extractorOutput, idGenerator);
  }

  @Override
  public void seek() {
    pesReader.seek();
  }

  @Override
  public void consume(ParsableByteArray data, int flags) throws ParserException {
    // Counts every call, but the log below fires only for track type 1, on calls 1 to 3 and on
    // multiples of 500, e.g. call 1000 logs and 1001 does not.
    consumeCount++;
    // diag: log first 3 audio consume calls and every 500th
    if (trackType == C.TRACK_TYPE_AUDIO && (consumeCount <= 3 || consumeCount % 500 == 0)) {
      // Bytes are read straight from the backing array at the current position without moving it,
      // so pesReader still receives the whole payload; at most 16 bytes are shown, fewer when the
      // packet is shorter.
      int pos = data.getPosition();
      int avail = Math.min(data.bytesLeft(), 16);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < avail; i++) {
        sb.append(String.format("%02x ", data.getData()[pos + i]));
      }
      Log.d(TAG, "audio consume #" + consumeCount + " flags=0x" + Integer.toHexString(flags) + " bytes=" + data.bytesLeft() + " first=" + sb.toString().trim());
    }
    pesReader.consume(data, flags);
  }

  public boolean consumeCorruptSampleDetected() {
    // Only the Cenc H.264 and H.265 readers report corrupt samples; every other reader, or a null
    // one, gives false.
    if (esReader instanceof H264CencReader) {
      return ((H264CencReader)esReader).hasCorruptSampleDetected();
    } else if (esReader instanceof H265CencReader) {
      return ((H265CencReader)esReader).hasCorruptSampleDetected();
    }
    return false;
  }

  @Nullable
  public String consumeCorruptSampleReason() {
    // Mirrors consumeCorruptSampleDetected and gives null for readers that cannot report a reason.
    if (esReader instanceof H264CencReader) {
      return ((H264CencReader)esReader).consumeCorruptSampleReason();
    } else if (esReader instanceof H265CencReader) {
      return ((H265CencReader)esReader).consumeCorruptSampleReason();
    }
    return null;
  }

  /**
   * Walks the tag and length descriptor loop in esInfo.descriptorBytes and builds one Format per
   * service found in caption service descriptors; empty descriptor bytes give an empty list.
   */
  private List<Format> getClosedCaptionFormats(TsPayloadReader.EsInfo esInfo) {
    ParsableByteArray scratchDescriptorData = new ParsableByteArray(esInfo.descriptorBytes);
    List<Format> closedCaptionFormats = new ArrayList<>();
    while (scratchDescriptorData.bytesLeft() > 0) {
      int descriptorTag = scratchDescriptorData.readUnsignedByte();
      int descriptorLength = scratchDescriptorData.readUnsignedByte();
      // Computed before the body is read so that unknown descriptors, and any bytes left unread
      // inside a caption descriptor, are skipped by the jump at the end of the loop.
      int positionOfNextDescriptor = scratchDescriptorData.getPosition() + descriptorLength;
      if (descriptorTag == DESCRIPTOR_TAG_CAPTION_SERVICE) {
        // Only the low five bits hold the service count, so a byte of 0xE2 gives two services of
        // six bytes each.
        int numberOfServices = scratchDescriptorData.readUnsignedByte() & 0x1F;
        for (int i = 0; i < numberOfServices; i++) {
          // string of language type being read
          String language = scratchDescriptorData.readString(3);
          // atomic byte being read
          int captionTypeByte = scratchDescriptorData.readUnsignedByte();
          String mimeType;
          // mask - 1000 0000
          boolean isDigital = (captionTypeByte & 0x80) != 0;
          int accessibilityChannel;
          // Example: type byte 0x85 has bit 0x80 set, so it becomes a CEA-708 service on channel
          // 0x85 & 0x3F = 5.
          if (isDigital) {
            mimeType = "application/cea-708";
            // mask - 0011 1111
            accessibilityChannel = captionTypeByte & 0x3F;
          } else {
            mimeType = "application/cea-608";
            // Analog services always get channel 1, whatever the other bits of the type byte hold.
            accessibilityChannel = 1;
          }
          // Read easy_reader(1), wide_aspect_ratio(1) and skip the remaining reserved bits
          byte flags = (byte)scratchDescriptorData.readUnsignedByte();
          // Drops the sixth byte of the service entry, which completes the fixed six-byte entry of
          // language, type, flags and this byte.
          scratchDescriptorData.skipBytes(1);

          List<byte[]> initializationData = null;
          // Only digital services carry initialization data, built from the wide aspect bit, e.g.
          // flags 0x40 gives a 16:9 configuration; CEA-608 formats keep null.
          if (isDigital) {
            // flags & 0100 0000 -> true if 16:9 aspect ratio, false if 4:3 aspect ratio
            boolean isWideAspectRatio = (flags & 0x40) != 0;
            initializationData = CodecSpecificDataUtil.buildCea708InitializationData(isWideAspectRatio);
          }


          closedCaptionFormats.add(
              new Format.Builder()
                  .setSampleMimeType(mimeType)
                  .setLanguage((language))
                  .setAccessibilityChannel(accessibilityChannel)
                  .setSubsampleOffsetUs(Long.MAX_VALUE)
                  .setInitializationData(initializationData)
                  .build());
        }
      }
      // Jumps to the next descriptor even after a caption descriptor, so a length that disagrees
      // with the parsed service count still keeps the walk aligned.
      scratchDescriptorData.setPosition(positionOfNextDescriptor);
    }
    return closedCaptionFormats;
  }

}
