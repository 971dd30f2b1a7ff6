/* Stand-in for the media3 fork's HlsMultivariantPlaylist (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;
import com.branovex.media3.common.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HLS multivariant (master) playlist: the variant streams (EXT-X-STREAM-INF) and the
 * alternative renditions (EXT-X-MEDIA) by type.
 */
public final class HlsMultivariantPlaylist extends HlsPlaylist {

    /** A variant stream: its media playlist URL, format and rendition group ids. */
    public static final class Variant {
        public final Uri url;
        /** containerMimeType application/x-mpegURL, bitrates, codecs, size and frame rate. */
        public final Format format;
        @Nullable
        public final String videoGroupId;
        @Nullable
        public final String audioGroupId;
        @Nullable
        public final String subtitleGroupId;
        @Nullable
        public final String captionGroupId;

        public Variant(Uri url, Format format, @Nullable String videoGroupId,
                @Nullable String audioGroupId, @Nullable String subtitleGroupId,
                @Nullable String captionGroupId) {
            this.url = url;
            this.format = format;
            this.videoGroupId = videoGroupId;
            this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId;
            this.captionGroupId = captionGroupId;
        }
    }

    /** An EXT-X-MEDIA rendition: its playlist URL (null for closed captions), format and names. */
    public static final class Rendition {
        @Nullable
        public final Uri url;
        /** id "GROUP-ID:NAME", label NAME, language, selection and role flags. */
        public final Format format;
        public final String groupId;
        public final String name;

        public Rendition(@Nullable Uri url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }

    /** The distinct media playlist URLs of the variants and renditions. */
    public final List<Uri> mediaPlaylistUrls;
    public final List<Variant> variants;
    public final List<Rendition> videos;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final List<Rendition> closedCaptions;
    /** The format of audio muxed into the variants (an AUDIO rendition without URI), or null. */
    @Nullable
    public final Format muxedAudioFormat;
    /** The closed caption formats muxed into the variants. */
    public final List<Format> muxedCaptionFormats;

    public HlsMultivariantPlaylist(String baseUri, List<String> tags, List<Variant> variants,
            List<Rendition> videos, List<Rendition> audios, List<Rendition> subtitles,
            List<Rendition> closedCaptions, @Nullable Format muxedAudioFormat,
            List<Format> muxedCaptionFormats, boolean hasIndependentSegments) {
        super(baseUri, tags, hasIndependentSegments);
        List<Uri> urls = new ArrayList<>();
        for (Variant variant : variants) {
            if (!urls.contains(variant.url)) {
                urls.add(variant.url);
            }
        }
        for (List<Rendition> renditions : List.of(videos, audios, subtitles, closedCaptions)) {
            for (Rendition rendition : renditions) {
                if (rendition.url != null && !urls.contains(rendition.url)) {
                    urls.add(rendition.url);
                }
            }
        }
        this.mediaPlaylistUrls = Collections.unmodifiableList(urls);
        this.variants = Collections.unmodifiableList(variants);
        this.videos = Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.closedCaptions = Collections.unmodifiableList(closedCaptions);
        this.muxedAudioFormat = muxedAudioFormat;
        this.muxedCaptionFormats = Collections.unmodifiableList(muxedCaptionFormats);
    }

    /** A multivariant playlist with one variant: the media playlist loaded directly. */
    public static HlsMultivariantPlaylist createSingleVariantMultivariantPlaylist(String variantUrl) {
        Variant variant = new Variant(Uri.parse(variantUrl),
                new Format.Builder().setId("0").setContainerMimeType(MimeTypes.APPLICATION_M3U8).build(),
                null, null, null, null);
        return new HlsMultivariantPlaylist("", Collections.emptyList(),
                Collections.singletonList(variant), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(), false);
    }
}
