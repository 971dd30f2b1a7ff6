/*
 * Turns an intent-style Bundle into a concrete downloader and supplies helpers that the subclasses
 * share. build reads the content type, the HD and DRM settings, and the video size and codec
 * filters from the bundle, then picks a subclass. The caller then runs createModel, which reports
 * either the finished Download or an error through ModelReadyCallback. Subclasses call
 * setDataSourceFactoryParams to copy header and query parameters into the factory before loading,
 * and addSideloadedTracks to merge the subtitles listed in the bundle into the model.
 */
package com.branovex.sdk.downloader;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.DataSourceFactory;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.utils.SelectorUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Downloader base class that handles the initial download of the manifest/playlist and the parsing of the
 * download model
 */

public abstract class Downloader {
    /**
     * Holds every input this downloader reads; subclasses also take the URL, download id and
     * folder from it.
     */
    protected final Bundle bundle;

    protected Downloader(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Implementations load and parse the content, then report through modelReadyCallback with
     * either onModelAvailable or onError.
     */
    abstract void createModel(@NonNull Context context, @NonNull DataSourceFactory dataSourceFactory, @NonNull ModelReadyCallback modelReadyCallback);

    void setDataSourceFactoryParams(@NonNull DataSourceFactory dataSourceFactory) {
        Bundle headerParamsBundle = bundle.getBundle("INTENT_HEADER_PARAMS_BUNDLE");
        Bundle queryParamsBundle = bundle.getBundle("INTENT_QUERY_PARAMS_BUNDLE");
        setDataSourceFactoryParams(dataSourceFactory, headerParamsBundle, queryParamsBundle);

    }

    /**
     * Either bundle may be null and is then skipped. A key whose getString result is null is
     * skipped too, so only string values are forwarded as headers or query parameters.
     */
    static void setDataSourceFactoryParams(@NonNull DataSourceFactory dataSourceFactory, @Nullable Bundle headerParamsBundle, @Nullable Bundle queryParamsBundle) {
        if (headerParamsBundle != null) {
            for (String key : headerParamsBundle.keySet()) {
                String value = headerParamsBundle.getString(key);
                if (value != null) {
                    dataSourceFactory.addHeaderParameter(key, value);
                }
            }
        }
        if (queryParamsBundle != null) {
            for (String key : queryParamsBundle.keySet()) {
                String value = queryParamsBundle.getString(key);
                if (value != null) {
                    dataSourceFactory.addQueryParameter(key, value);
                }
            }
        }
    }

    @Nullable
    static Downloader build(@NonNull Bundle bundle) {
        // -1 marks an unset type. If it is unset and a URL is present, the format is guessed from
        // the URL. If there is no URL, contentType stays -1 and the switch below returns null.
        int contentType = bundle.getInt("INTENT_CONTENT_TYPE", -1);
        if (contentType == -1) {
            String uri = bundle.getString("INTENT_URL");
            if (uri != null) {
                contentType = PlayerConfig.guessFormat(uri);
            }
        }

        int hdFilter = bundle.getInt("INTENT_HD_CONTENT_FILTER", PlayerSDK.PLAYBACK_HD_CONTENT);
        DrmConfiguration drmConfiguration = bundle.getParcelable("INTENT_DRM_CONFIGURATION");
        // removeSD is the negation of what SelectorUtils reports for this HD filter and DRM
        // configuration; a missing DRM parcelable is passed on as null.
        boolean removeSD = !SelectorUtils.isHdPlaybackEnabled(hdFilter, drmConfiguration);
        Point vsf = bundle.getParcelable("INTENT_VIDEO_SIZE_FILTER");
        if (vsf == null) {
            vsf = PlayerSDK.VIDEO_SIZE_FILTER;
        }
        int codecFilter = bundle.getInt("INTENT_VIDEO_CODEC_FILTER", PlayerSDK.VIDEO_CODEC_FILTER);

        // Only types 0, 2 and 3 produce a downloader, and FileDownloader gets neither the codec
        // nor the size filter. Any other value, including a guessed format not listed here,
        // returns null.
        switch (contentType) {
            case 0: // DASH
                return new DashDownloader(bundle, removeSD, codecFilter, vsf);
            case 2: // SmoothStreaming
                return new SmoothStreamingDownloader(bundle, removeSD, codecFilter, vsf);
            case 3: // plain file
                return new FileDownloader(bundle, removeSD);
            default:
                return null;
        }
    }

    protected void addSideloadedTracks(Download download) {
        //Add sideloaded subtitles
        @SuppressWarnings("unchecked")
        ArrayList<Bundle> subs = bundle.getParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST");
        if (subs == null || subs.size() == 0) {
            return;
        }
        // Sideloaded tracks are numbered downward from Integer.MAX_VALUE. For example, three
        // subtitles get MAX_VALUE, MAX_VALUE-1 and MAX_VALUE-2, so each has its own index, and the
        // same index goes on both the SubtitleTrack and its TrackDownload.
        int index = Integer.MAX_VALUE;
        ArrayList<SubtitleTrack> subtitleTracks = new ArrayList<>(subs.size());
        ArrayList<TrackDownload> subtitleTrackDownloads = new ArrayList<>(subs.size());

        for (Bundle b : subs) {
            String name = b.getString("INTENT_SUBTITLE_NAME");
            String lang = b.getString("INTENT_SUBTITLE_LANGUAGE");
            String mime = b.getString("INTENT_SUBTITLE_MIME_TYPE");
            String url = b.getString("INTENT_SUBTITLE_URL");
            SubtitleTrack st = new SubtitleTrack();
            st.setLanguage(lang);
            st.setMimeType(mime);
            st.setName(name);
            st.setUrl(url);
            st.setSideloaded(true);
            st.setTrackIndex(index);
            subtitleTracks.add(st);

            TrackDownload trackDownload = new TrackDownload(st, download.getContentType());
            trackDownload.trackIndex = index;
            subtitleTrackDownloads.add(trackDownload);
            index--;
        }

        // The sideloaded entries come first and the download's existing tracks are appended after
        // them. Both lists replace the download's lists outright.
        if (subtitleTracks.size() > 0 && download.getSubtitleTracks() != null) {
            Collections.addAll(subtitleTracks, download.getSubtitleTracks());
        }
        download.setSubtitleTracks(subtitleTracks);


        if (subtitleTrackDownloads.size() > 0 && download.getSubtitleTrackDownloads() != null) {
            Collections.addAll(subtitleTrackDownloads, download.getSubtitleTrackDownloads());
        }
        download.setSubtitleTrackDownloads(subtitleTrackDownloads);
    }

    /**
     * Receives the outcome of createModel: a parsed Download, or the exception that stopped it.
     */
    public interface ModelReadyCallback {
        void onModelAvailable(@NonNull Download download);

        void onError(@NonNull Exception e);
    }
}
