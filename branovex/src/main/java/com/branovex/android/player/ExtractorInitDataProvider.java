/*
 * Reads DRM init data from a fragmented MP4 stream by running an MP4 extractor over it until the
 * first track format is reported. The same object serves as the provider of track outputs and as
 * the only track output, so every track's format lands in one field. Sample bytes and metadata are
 * thrown away, since only the format is needed. The loop stops once a format arrives or the
 * extractor has no more input, and the data source is closed in every case.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DataReader;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.util.ParsableByteArray;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceUtil;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.offline.FilterableManifest;
import com.branovex.media3.exoplayer.source.chunk.BundledChunkExtractor;
import com.branovex.media3.exoplayer.source.chunk.ChunkExtractor;
import com.branovex.media3.extractor.DefaultExtractorInput;
import com.branovex.media3.extractor.ExtractorInput;
import com.branovex.media3.extractor.TrackOutput;
import com.branovex.media3.extractor.mp4.FragmentedMp4Extractor;

import java.io.IOException;

class ExtractorInitDataProvider<T extends FilterableManifest<T>> extends PlayerPlugin.DrmInitDataProvider<T> implements ChunkExtractor.TrackOutputProvider, TrackOutput{

    @Nullable
    private Format format;

    @NonNull
    @Override
    public DrmInitDataContainer loadDrmInitData(@NonNull String manifestUrl, boolean mergeVideoTracks,
                                                @NonNull DataSourceFactory dataSourceFactory, @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {
        DataSource dataSource = dataSourceFactory.createDataSource();
        DataSpec dataSpec = new DataSpec(Uri.parse(manifestUrl));

        // Read the fragmented MP4 until the first track format is known
        BundledChunkExtractor extractor = new BundledChunkExtractor(new FragmentedMp4Extractor(), C.TRACK_TYPE_VIDEO, new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_MP4).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).setRoleFlags(C.ROLE_FLAG_MAIN).build(), false);
        format = null;
        try {
            // The input starts at the spec's absolute position; its length is whatever open
            // returns.
            ExtractorInput input = new DefaultExtractorInput(dataSource, dataSpec.absoluteStreamPosition, dataSource.open(dataSpec));
            // Passing this as the output provider routes every track to this object.
            extractor.init(this, C.TIME_UNSET, C.TIME_UNSET);
            boolean read = true;
            // Reading stops after the read that delivered a format, or once read returns false at
            // the end of the input.
            while (read && this.format == null) {
                read = extractor.read(input);
            }
        }finally {
            // Closes the source even when open or read throws; the exception still reaches the
            // caller.
            DataSourceUtil.closeQuietly(dataSource);
        }
        // If no format was reported, the container holds null init data.
        return new DrmInitDataContainer(format != null ? format.drmInitData : null, null);
    }

    @Override
    public TrackOutput track(int id, int type) {
        // Track id and type are ignored; all tracks share this output.
        return this;
    }

    @Override
    public void format(Format format, Origin origin) {
        this.format = format;
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput) throws IOException {
        // Reports the whole length as handled; no sample bytes are kept.
        return length;
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
        return length;
    }

    /**
     * Sample bytes are discarded.
     */
    @Override
    public void sampleData(ParsableByteArray data, int length) {}

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleDataPart) { }

    /**
     * Sample metadata is ignored, since only the format matters here.
     */
    @Override
    public void sampleMetadata(
            long timeUs,
            int flags,
            int size,
            int offset,
            @Nullable CryptoData cryptoData,
            @Nullable int[] subsampleSizes) {}
}
