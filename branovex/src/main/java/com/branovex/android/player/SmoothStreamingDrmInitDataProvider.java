/*
 * Fetches a Smooth Streaming manifest and turns its protection element into DRM init data for
 * video and audio tracks. loadDrmInitData opens a fresh data source and hands it to loadManifest,
 * which downloads and parses the manifest. The result then passes through onManifest from the base
 * class, which can apply the manifest modifier. The protection element's UUID and data are then
 * copied into two DrmInitData objects.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.media3.common.DrmInitData;
import com.branovex.media3.datasource.DataSource;
import com.branovex.media3.datasource.DataSourceInputStream;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.exoplayer.dash.manifest.InternalSourceSelector;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifest;
import com.branovex.media3.exoplayer.smoothstreaming.manifest.SsManifestParser;

import java.io.IOException;

class SmoothStreamingDrmInitDataProvider extends PlayerPlugin.DrmInitDataProvider<SsManifest> {

    public SmoothStreamingDrmInitDataProvider(@Nullable ManifestModifier<SsManifest> manifestModifier) {
        super(manifestModifier);
    }

    @NonNull
    @Override
    public DrmInitDataContainer loadDrmInitData(@NonNull final String path,
        final boolean mergeVideoTracks,
        @NonNull DataSourceFactory dataSourceFactory,
        @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {
        DrmInitData videoDrmData = null;
        DrmInitData audioDrmData = null;
        // A new data source is created for every call and used only for the manifest load.
        DataSource dataSource = dataSourceFactory.createDataSource();
        SsManifest ssManifest = onManifest(loadManifest(path, dataSource));
        // A manifest without a protection element yields a container holding null for both video
        // and audio.
        if (ssManifest.protectionElement != null) {
            // Both entries share the same UUID and data and differ only in MIME type.
            videoDrmData = new DrmInitData(
                new DrmInitData.SchemeData(ssManifest.protectionElement.uuid, "video/mp4",
                    ssManifest.protectionElement.data));
            audioDrmData = new DrmInitData(
                new DrmInitData.SchemeData(ssManifest.protectionElement.uuid, "audio/mp4",
                    ssManifest.protectionElement.data));
        }
        return new DrmInitDataContainer(videoDrmData, audioDrmData);
    }

    @NonNull
    private SsManifest loadManifest(@NonNull String url, @NonNull DataSource dataSource)
        throws IOException {
        SsManifest ssManifest = null;
        DataSourceInputStream inputStream =
            new DataSourceInputStream(dataSource, new DataSpec(Uri.parse(url)));
        try {
            inputStream.open();
            SsManifestParser parser = new SsManifestParser();
            // The base URI comes from dataSource.getUri() after open, so relative URLs resolve
            // against the URI the source actually opened.
            ssManifest = parser.parse(dataSource.getUri(), inputStream);
        } finally {
            // The stream is closed even when parsing throws, and the exception still reaches the
            // caller.
            inputStream.close();
        }
        return ssManifest;
    }
}
