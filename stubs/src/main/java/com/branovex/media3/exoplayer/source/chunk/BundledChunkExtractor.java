/* Stand-in for the media3 fork's BundledChunkExtractor (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source.chunk;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.branovex.media3.common.DataReader;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.ExtractorOutput;
import com.branovex.media3.extractor.PositionHolder;
import com.branovex.media3.extractor.SeekMap;
import com.branovex.media3.extractor.TrackOutput;

import java.io.IOException;

/**
 * A chunk extractor around an {@link Extractor}: it gives the extractor an output whose tracks
 * record their formats (the primary track's completed from the manifest format) and pass data on
 * to the provider's outputs.
 */
public final class BundledChunkExtractor implements ChunkExtractor, ExtractorOutput {

    private final Extractor extractor;
    private final int primaryTrackType;
    private final Format primaryTrackManifestFormat;
    private final boolean forceInStreamDrmInitData;
    private final SparseArray<BindingTrackOutput> outputs = new SparseArray<>();
    private final PositionHolder positionHolder = new PositionHolder();
    @Nullable private TrackOutputProvider provider;
    private boolean extractorInitialized;
    @Nullable private Format[] sampleFormats;
    @Nullable private SeekMap seekMap;

    public BundledChunkExtractor(Extractor extractor, int primaryTrackType, Format primaryTrackManifestFormat,
            boolean forceInStreamDrmInitData) {
        this.extractor = extractor;
        this.primaryTrackType = primaryTrackType;
        this.primaryTrackManifestFormat = primaryTrackManifestFormat;
        this.forceInStreamDrmInitData = forceInStreamDrmInitData;
    }

    @Override
    public void init(@Nullable TrackOutputProvider trackOutputProvider, long startTimeUs, long endTimeUs) {
        this.provider = trackOutputProvider;
        if (!extractorInitialized) {
            extractor.init(this);
            extractorInitialized = true;
        } else {
            extractor.seek(0, startTimeUs == com.branovex.media3.common.C.TIME_UNSET ? 0 : startTimeUs);
            for (int i = 0; i < outputs.size(); i++) {
                outputs.valueAt(i).bind(trackOutputProvider);
            }
        }
    }

    @Override
    public boolean read(ExtractorInput input) throws IOException {
        int result = extractor.read(input, positionHolder);
        if (result == Extractor.RESULT_SEEK) {
            // A seek request ends in an IOException here, whereas media3 fails a state check with
            // an IllegalStateException.
            throw new IOException("Unexpected seek in a chunk");
        }
        return result == Extractor.RESULT_CONTINUE;
    }

    @Nullable
    @Override
    public Format[] getSampleFormats() {
        return sampleFormats;
    }

    @Nullable
    public SeekMap getSeekMap() {
        return seekMap;
    }

    @Override
    public void release() {
        extractor.release();
    }

    @Override
    public TrackOutput track(int id, int type) {
        BindingTrackOutput output = outputs.get(id);
        // New tracks are accepted here even after endTracks, whereas media3 first checks that the
        // sample formats are still unset.
        if (output == null) {
            output = new BindingTrackOutput(id, type, type == primaryTrackType ? primaryTrackManifestFormat : null);
            output.bind(provider);
            outputs.put(id, output);
        }
        return output;
    }

    @Override
    public void endTracks() {
        Format[] formats = new Format[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            formats[i] = outputs.valueAt(i).sampleFormat;
        }
        sampleFormats = formats;
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        this.seekMap = seekMap;
    }

    /** Records the track's format and forwards everything to the bound output (if any). */
    private final class BindingTrackOutput implements TrackOutput {
        private final int id;
        private final int type;
        @Nullable private final Format manifestFormat;
        @Nullable Format sampleFormat;
        @Nullable private TrackOutput target;

        BindingTrackOutput(int id, int type, @Nullable Format manifestFormat) {
            this.id = id;
            this.type = type;
            this.manifestFormat = manifestFormat;
        }

        void bind(@Nullable TrackOutputProvider provider) {
            target = provider == null ? null : provider.track(id, type);
            if (target != null && sampleFormat != null) {
                target.format(sampleFormat, Origin.InitSegment);
            }
        }

        @Override
        public void format(Format format, Origin origin) {
            // media3 merges through Format.withManifestFormatInfo, which takes more from the
            // manifest, such as codecs and frame rate, than the fields copied below.
            Format merged = format;
            if (manifestFormat != null) {
                Format.Builder builder = format.buildUpon();
                if (format.id == null) {
                    builder.setId(manifestFormat.id);
                }
                if (format.language == null) {
                    builder.setLanguage(manifestFormat.language);
                }
                if (format.label == null) {
                    builder.setLabel(manifestFormat.label);
                }
                if (format.bitrate == Format.NO_VALUE) {
                    builder.setPeakBitrate(manifestFormat.peakBitrate).setAverageBitrate(manifestFormat.averageBitrate);
                }
                if (!forceInStreamDrmInitData && manifestFormat.drmInitData != null) {
                    builder.setDrmInitData(manifestFormat.drmInitData);
                }
                builder.setSelectionFlags(format.selectionFlags | manifestFormat.selectionFlags)
                        .setRoleFlags(format.roleFlags | manifestFormat.roleFlags);
                merged = builder.build();
            }
            sampleFormat = merged;
            // media3 leaves the sample formats null until the extractor calls endTracks, but this
            // stub fills them as each format arrives.
            if (sampleFormats == null || sampleFormats.length < outputs.size()) {
                endTracks();
            } else {
                for (int i = 0; i < outputs.size(); i++) {
                    sampleFormats[i] = outputs.valueAt(i).sampleFormat;
                }
            }
            if (target != null) {
                target.format(merged, origin);
            }
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
            if (target != null) {
                return target.sampleData(input, length, allowEndOfInput, sampleDataPart);
            }
            // The allowEndOfInput flag is ignored: when input ends, the read result is returned
            // even if the flag is false, where media3's discarding output throws EOFException.
            byte[] skip = new byte[Math.min(length, 4096)];
            int read = input.read(skip, 0, skip.length);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            if (target != null) {
                target.sampleData(data, length, sampleDataPart);
            } else {
                data.skipBytes(length);
            }
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, @Nullable CryptoData cryptoData,
                @Nullable int[] subsampleSizes) {
            if (target != null) {
                target.sampleMetadata(timeUs, flags, size, offset, cryptoData, subsampleSizes);
            }
        }
    }
}
