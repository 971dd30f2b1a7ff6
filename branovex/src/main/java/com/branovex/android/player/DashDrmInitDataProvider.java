/*
 * Finds DRM initialization data for the first period of a DASH manifest. It loads the manifest
 * through the given data source and passes it through the inherited onManifest hook. It then reads
 * the DRM data of the first representation of the video and audio adaptation sets. Scheme entries
 * that match the common PSSH UUID or have no payload do not count. If neither track has usable
 * manifest data, it downloads and parses those representations' initialization segments, choosing
 * base URLs through a source selector with retry. Either half of the returned container may be
 * null.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;
import com.branovex.media3.common.util.Util;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceInputStream;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.dash.manifest.AdaptationSet;
import com.branovex.media3.exoplayer.dash.manifest.BaseUrl;
import com.branovex.media3.exoplayer.dash.manifest.DashManifest;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.dash.manifest.Period;
import com.branovex.media3.exoplayer.dash.manifest.RangedUri;
import com.branovex.media3.exoplayer.dash.manifest.Representation;
import com.branovex.media3.exoplayer.source.chunk.BundledChunkExtractor;
import com.branovex.media3.exoplayer.source.chunk.ChunkExtractor;
import com.branovex.media3.exoplayer.source.chunk.InitializationChunk;
import com.branovex.media3.extractor.Extractor;
import com.branovex.media3.extractor.mkv.MatroskaExtractor;
import com.branovex.media3.extractor.mp4.FragmentedMp4Extractor;

import java.io.IOException;

class DashDrmInitDataProvider extends PlayerPlugin.DrmInitDataProvider<DashManifest> {

    private static final String TAG = "DashDrmInitDataProvider";

    /**
     * Only the first period is ever inspected.
     */
    private final int periodIndex = 0;

    DashDrmInitDataProvider(ManifestModifier manifestModifier) {
        super(manifestModifier);
    }

    @Override
    @NonNull
    public DrmInitDataContainer loadDrmInitData(@NonNull String manifestUrl, boolean mergeVideoTracks, @NonNull DataSourceFactory dataSourceFactory, @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {
        DataSource manifestDataSource = dataSourceFactory.createDataSource();
        DashManifest manifest = loadManifest(manifestUrl, mergeVideoTracks, manifestDataSource);
        // The hook runs before inspection, so any changes it makes decide which adaptation sets
        // are read.
        manifest = onManifest(manifest);

        DrmInitData videoDrmInitData = null;
        DrmInitData audioDrmInitData = null;

        if (manifest.getPeriodCount() > 0) {
            Period period = manifest.getPeriod(periodIndex);

            videoDrmInitData = loadManifestDrmInitData(period, C.TRACK_TYPE_VIDEO);
            audioDrmInitData = loadManifestDrmInitData(period, C.TRACK_TYPE_AUDIO);

            if (videoDrmInitData != null) {
                boolean found = false;
                // Stops at the first entry that is not the common UUID and carries data. Example:
                // [common UUID with data, other UUID with null data] finds nothing, so the video
                // data is dropped.
                for (int i = 0; i < videoDrmInitData.schemeDataCount && !found; i++) {
                    DrmInitData.SchemeData schemeData = videoDrmInitData.get(i);
                    found = !schemeData.matches(SdkConsts.COMMON_PSSH_UUID) && schemeData.data != null;
                }

                if (!found) {
                    Log.d(TAG, "No scheme data found in manifest video DRM init data");
                    videoDrmInitData = null;
                }
            }

            if (audioDrmInitData != null) {
                boolean found = false;
                for (int i = 0; i < audioDrmInitData.schemeDataCount && !found; i++) {
                    DrmInitData.SchemeData schemeData = audioDrmInitData.get(i);
                    found = !schemeData.matches(SdkConsts.COMMON_PSSH_UUID) && schemeData.data != null;
                }

                if (!found) {
                    Log.d(TAG, "No scheme data found in manifest audio DRM init data");
                    audioDrmInitData = null;
                }
            }

            // The chunk fallback runs only when both are null; if video has usable data and audio
            // has none, audio stays null.
            if (videoDrmInitData == null && audioDrmInitData == null) {
                // The same selector instance serves both tracks, so results reported while loading
                // video are made before the audio base URL is selected.
                InternalSourceSelector selector = sourceSelectorFactory.create();
                videoDrmInitData = loadChunkDrmInitData(manifestDataSource, period, C.TRACK_TYPE_VIDEO, selector);
                audioDrmInitData = loadChunkDrmInitData(manifestDataSource, period, C.TRACK_TYPE_AUDIO, selector);
            }
        }

        return new DrmInitDataContainer(videoDrmInitData, audioDrmInitData);
    }

    @Nullable
    private DrmInitData loadManifestDrmInitData(@NonNull Period period, int trackType) {
        int adaptationSetIndex = period.getAdaptationSetIndex(trackType);
        // No adaptation set of this track type means no DRM data for it.
        if (adaptationSetIndex == C.INDEX_UNSET) {
            return null;
        }

        AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
        if (adaptationSet.representations.isEmpty()) {
            return null;
        }

        // Only the first representation's format is consulted.
        return adaptationSet.representations.get(0).format.drmInitData;
    }

    @Nullable
    private DrmInitData loadChunkDrmInitData(@NonNull DataSource dataSource, @NonNull Period period, int trackType,
                                             @NonNull InternalSourceSelector sourceSelector) throws IOException, InterruptedException {
        int adaptationSetIndex = period.getAdaptationSetIndex(trackType);
        if (adaptationSetIndex == C.INDEX_UNSET) {
            return null;
        }

        AdaptationSet adaptationSet = period.adaptationSets.get(adaptationSetIndex);
        if (adaptationSet.representations.isEmpty()) {
            return null;
        }

        Representation representation = adaptationSet.representations.get(0);
        // Uses the same data source that loaded the manifest.
        Format format = loadFormatFromInitSegment(dataSource, trackType, representation, sourceSelector);
        return format != null ? format.drmInitData : null;
    }

    @NonNull
    private DashManifest loadManifest(@NonNull String url, boolean mergeManifests, @NonNull DataSource manifestDataSource) throws IOException {
        // The stream is built over the data source, which is why getUri below can be read once the
        // stream is opened.
        DataSourceInputStream manifestDataSourceStream = new DataSourceInputStream(manifestDataSource, new DataSpec(Uri.parse(url)));

        DashManifest manifest = null;

        try {
            manifestDataSourceStream.open();
            // The base URI comes from the opened data source rather than the url argument, so
            // relative manifest URLs resolve against what was actually opened.
            MPDParser parser = new MPDParser(PlayerSDK.PRESCAN_DASH_MANIFESTS, mergeManifests);
            manifest = parser.parse(manifestDataSource.getUri(), manifestDataSourceStream);
        } finally {
            // Closed even if parsing throws; on success the manifest is never null here.
            manifestDataSourceStream.close();
        }

        return manifest;
    }

    @Nullable
    private Format loadFormatFromInitSegment(@NonNull DataSource dataSource, int trackType, @NonNull Representation representation,
                                             @NonNull InternalSourceSelector sourceSelector) throws IOException, InterruptedException {
        // A representation with no initialization URI yields null.
        RangedUri rangedUri = representation.getInitializationUri();
        if (rangedUri != null) {
            ChunkExtractor extractor = newWrappedExtractor(trackType, representation.format, false);

            boolean retry = false;
            BaseUrl lastBaseUrl = null;
            IOException lastException = null;

            // Loops while the selector asks for a retry. If it picks the same base URL that just
            // failed, the stored failure is rethrown to avoid an endless loop. Example: A fails,
            // retry is requested, A is picked again, so A's exception is thrown.
            do {
                BaseUrl baseUrl = sourceSelector.selectBaseUrl(representation.baseUrls);
                if (baseUrl == null) {
                    throw new IOException("Error during BaseUrl selection");
                }

                // lastException is cleared after each success and set only on retryable failures,
                // so an unchanged URL alone does not throw.
                if (Util.areEqual(baseUrl, lastBaseUrl) && lastException != null) {
                    throw lastException;
                }

                lastBaseUrl = baseUrl;
                lastException = null;

                // The requested byte range and cache key come from the representation, so only the
                // init segment is read.
                DataSpec dataSpec = new DataSpec(
                        rangedUri.resolveUri(baseUrl.url),
                        rangedUri.start,
                        rangedUri.length,
                        representation.getCacheKey());

                InitializationChunk initializationChunk = new InitializationChunk(
                        dataSource, dataSpec, representation.format, C.SELECTION_REASON_UNKNOWN,
                        null, extractor, null);
                try {
                    initializationChunk.load();
                    sourceSelector.onLoadResult(dataSpec.uri.toString(), InternalSourceSelector.LoadResult.Success);
                    retry = false;
                } catch (IOException e) {
                    // The selector's answer decides between trying another base URL and
                    // propagating this error.
                    retry = sourceSelector.onLoadResult(dataSpec.uri.toString(), InternalSourceSelector.LoadResult.Error);
                    if (retry) {
                        lastException = e;
                        Log.d(TAG, "Failed segment download, base url: " + baseUrl + " error: " + e.getMessage());
                    } else {
                        throw e;
                    }
                }
            } while (retry);

            // The extractor has parsed the init segment; its first sample format carries any DRM
            // data found there, and null comes back if it produced no formats.
            if (extractor.getSampleFormats() != null && extractor.getSampleFormats().length > 0) {
                return extractor.getSampleFormats()[0];
            }
        }

        return null;
    }

    @NonNull
    private ChunkExtractor newWrappedExtractor(int trackType, @NonNull Format format, boolean forceInStream) {
        String containerMimeType = format.containerMimeType;
        // A WebM container (video or audio) uses Matroska; every other container type falls back
        // to fragmented MP4.
        boolean isWebm = containerMimeType.startsWith(MimeTypes.VIDEO_WEBM) || containerMimeType.startsWith(MimeTypes.AUDIO_WEBM);
        Extractor extractor = isWebm ? new MatroskaExtractor() : new FragmentedMp4Extractor();
        return new BundledChunkExtractor(extractor, trackType, format, forceInStream);
    }

}
