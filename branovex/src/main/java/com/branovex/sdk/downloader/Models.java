/*
 * Converts the downloader's in-memory models (a Download with its chunks, tracks, track downloads
 * and DRM settings) to and from the DownloadsProtocol DTOs, in both directions. Converting a whole
 * Download fans out to one overload per nested type, and array helpers map each element with the
 * matching single-object overload. A null or empty array on either side comes back as null, and
 * several optional text fields are written only when present and read back as null when empty.
 * Original track positions are packed into one composite int with TrackIndexConverter on write and
 * unpacked on read. DRM settings go into one of two DTO fields chosen by runtime class.
 */
package com.branovex.sdk.downloader;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.branovex.android.downloader.TrackIndexConverter;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.downloader.DownloadsProtocol.AudioTrackDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.ChunkDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.DownloadDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.DrmConfigurationDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.DrmTodayConfigurationDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.SubtitleTrackDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.TrackDownloadDTO;
import com.branovex.sdk.downloader.DownloadsProtocol.VideoTrackQualityDTO;
import com.branovex.media3.common.Format;

import java.io.File;

/**
 * Holds only static conversion methods, paired as toDto and fromDto for each model type.
 */
class Models {

    /**
     * Returns null for a null DTO. The chunk's identity (uri, types, media time range, byte
     * position and length) goes through the constructor, and its progress is set afterwards.
     */
    static DownloadChunk fromDto(ChunkDTO dto) {
        if (dto == null) {
            return null;
        }
        DownloadChunk chunk = new DownloadChunk(
                Uri.parse(dto.uri),
                dto.mediaType,
                dto.chunkType,
                dto.mediaStartUs,
                dto.mediaEndtUs,
                dto.position,
                dto.length
        );
        // Progress fields are not constructor arguments, so they are copied here; without them a
        // restored chunk would lose its bytes read, file and finished flag.
        chunk.bytesRead = dto.bytesRead;
        chunk.file = dto.file;
        chunk.index = dto.index;
        chunk.trackIndex = dto.trackIndex;
        chunk.finished = dto.finished;
        return chunk;
    }

    /**
     * Mirror of the ChunkDTO overload. The Uri is stored as a string, and the read path turns it
     * back into a Uri with Uri.parse.
     */
    static ChunkDTO toDto(DownloadChunk chunk) {
        if (chunk == null) {
            return null;
        }
        final ChunkDTO dto = new ChunkDTO();
        dto.uri = chunk.uri.toString();
        dto.mediaType = chunk.mediaType;
        dto.chunkType = chunk.chunkType;
        dto.mediaStartUs = chunk.mediaStartUs;
        dto.mediaEndtUs = chunk.mediaEndUs;
        dto.position = chunk.position;
        dto.length = chunk.length;
        dto.bytesRead = chunk.bytesRead;
        dto.file = chunk.file;
        dto.index = chunk.index;
        dto.trackIndex = chunk.trackIndex;
        dto.finished = chunk.finished;
        return dto;
    }

    /**
     * Rebuilds a Download from id, remote URL, base folder and merge flag, then applies every
     * other field through setters. localBaseFolder, localManifestUrl and both selection arrays are
     * dereferenced without a null check, so the DTO must carry non-null values for them.
     */
    static Download fromDto(DownloadDTO dto) {
        if (dto == null) {
            return null;
        }
        final Download d = new Download(
                dto.id,
                dto.remoteUrl,
                new File(dto.localBaseFolder),
                dto.mergeVideoTracks
        );
        d.setSelectedVideoTrackQuality(dto.selectedVideoTrack);
        // An empty selection array is read back as null, so "nothing selected" is null in the
        // model and not a zero-length array.
        d.setSelectedAudioTracks(dto.selectedAudioTracks.length == 0 ? null : dto.selectedAudioTracks);
        d.setSelectedSubtitleTracks(dto.selectedSubtitleTracks.length == 0 ? null : dto.selectedSubtitleTracks);
        d.setAudioTracks(fromDto(dto.audioTracks));
        d.setSubtitleTracks(fromDto(dto.subtitleTracks));
        d.setChunks(fromDto(dto.chunks));
        // toDto writes the manifest URL only when the model has one, and an empty value here is
        // treated as absent.
        d.setLocalManifestUrl(dto.localManifestUrl.isEmpty() ? null : dto.localManifestUrl);
        d.setVideoTrackQualities(fromDto(dto.videoTracks));
        d.setVideoTrackDownloads(fromDto(dto.videoTrackDownloads));
        d.setAudioTrackDownloads(fromDto(dto.audioTrackDownloads));
        d.setSubtitleTrackDownloads(fromDto(dto.textTrackDownloads));
        // Only one DRM field is used. drmConfiguration wins if both are set. If neither is set,
        // setDrmConfiguration is not called at all.
        if (dto.drmConfiguration != null) {
            d.setDrmConfiguration(fromDto(dto.drmConfiguration));
        } else if (dto.drmTodayConfiguration != null) {
            d.setDrmConfiguration(fromDto(dto.drmTodayConfiguration));
        }
        d.setState(dto.state);
        d.setContentType(dto.contentType);
        d.setBytesDownloaded(dto.bytesDownloaded);
        // The Bundle helpers return null for a null or empty array, so a download saved without
        // headers or query params gets null here, not an empty Bundle.
        d.setHeaderParams(fromDto(dto.headers));
        d.setQueryParams(fromDto(dto.queryParams));
        return d;
    }

    /**
     * Builds a Bundle from query-param entries. An entry whose key or value is null is skipped. If
     * a key repeats, the later putString overwrites the earlier one, so the last value wins.
     */
    private static Bundle fromDto(DownloadDTO.QueryParamsEntry[] queryParams) {
        if (queryParams == null || queryParams.length == 0) {
            return null;
        }
        Bundle b = new Bundle();
        for (DownloadDTO.QueryParamsEntry queryParamsEntry : queryParams) {
            if (queryParamsEntry.key != null && queryParamsEntry.value != null) {
                b.putString(queryParamsEntry.key, queryParamsEntry.value);
            }
        }
        return b;
    }

    /**
     * Same rules as the query-param overload: null or empty input gives null, pairs with a null
     * key or value are skipped, and on duplicate keys the last one wins.
     */
    private static Bundle fromDto(DownloadDTO.HeadersEntry[] headers) {
        if (headers == null || headers.length == 0) {
            return null;
        }
        Bundle b = new Bundle();
        for (DownloadDTO.HeadersEntry entry : headers) {
            if (entry.key != null && entry.value != null) {
                b.putString(entry.key, entry.value);
            }
        }
        return b;
    }

    /**
     * Null or empty input gives null. Otherwise each element is converted in place, so a null
     * element stays null at the same index.
     */
    static AudioTrack[] fromDto(AudioTrackDTO[] dtos) {
        if (dtos == null) {
            return null;
        }
        if (dtos.length == 0) {
            return null;
        }
        AudioTrack[] t = new AudioTrack[dtos.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = fromDto(dtos[i]);
        }
        return t;
    }

    /**
     * The composite index holds both original positions. It is unpacked into group then track,
     * matching the constructor order. toDto writes the track's trackIndex into enumIndex, which is
     * passed back here.
     */
    static TrackDownload fromDto(TrackDownloadDTO dto) {
        if (dto == null) {
            return null;
        }
        return new TrackDownload(
                dto.positionUs,
                dto.type,
                TrackIndexConverter.toTrackGroupFromCompositeIndex(dto.originalCompositeIndex),
                TrackIndexConverter.toTrackFromCompositeIndex(dto.originalCompositeIndex),
                dto.enumIndex,
                dto.removeHdContent,
                dto.bytesRead,
                dto.completed,
                dto.contentType,
                dto.size
        );
    }

    static SubtitleTrack[] fromDto(SubtitleTrackDTO[] dtos) {
        if (dtos == null) {
            return null;
        }
        if (dtos.length == 0) {
            return null;
        }
        SubtitleTrack[] t = new SubtitleTrack[dtos.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = fromDto(dtos[i]);
        }
        return t;
    }

    /**
     * Same null and empty handling as the other array helpers. Chunk order is kept, since element
     * i maps to element i.
     */
    static DownloadChunk[] fromDto(ChunkDTO[] dtos) {
        if (dtos == null) {
            return null;
        }
        if (dtos.length == 0) {
            return null;
        }
        DownloadChunk[] t = new DownloadChunk[dtos.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = fromDto(dtos[i]);
        }
        return t;
    }

    /**
     * Inverse of the DownloadDTO overload. getLocalBaseFolder must be non-null because its
     * absolute path is taken directly. The manifest URL is assigned only when set, otherwise the
     * DTO keeps its default.
     */
    static DownloadDTO toDto(Download download) {
        if (download == null) {
            return null;
        }
        final DownloadDTO dto = new DownloadDTO();
        dto.id = download.getId();
        dto.remoteUrl = download.getRemoteUrl();
        dto.localBaseFolder = download.getLocalBaseFolder().getAbsolutePath();
        if (download.getLocalManifestUrl() != null) {
            dto.localManifestUrl = download.getLocalManifestUrl();
        }
        dto.audioTracks = toDto(download.getAudioTracks());
        dto.subtitleTracks = toDto(download.getSubtitleTracks());
        dto.videoTracks = toDto(download.getVideoTrackQualities());
        dto.videoTrackDownloads = toDto(download.getVideoTrackDownloads());
        dto.audioTrackDownloads = toDto(download.getAudioTrackDownloads());
        dto.textTrackDownloads = toDto(download.getSubtitleTrackDownloads());
        dto.selectedVideoTrack = download.getSelectedVideoTrackQuality();
        dto.selectedAudioTracks = download.getSelectedAudioTracks();
        dto.selectedSubtitleTracks = download.getSelectedSubtitleTracks();
        dto.chunks = toDto(download.getChunks());
        dto.state = download.getState();
        dto.contentType = download.getContentType();
        dto.bytesDownloaded = download.getDownloadedSize();
        dto.mergeVideoTracks = download.getMergeVideoTracks();
        // The DrmTodayConfiguration check must come first. A DrmToday object also fits the general
        // overload, which would drop its merchant, user and session fields and restore it as a
        // plain DrmConfiguration.
        if (download.getDrmConfiguration() != null) {
            if (download.getDrmConfiguration() instanceof DrmTodayConfiguration) {
                dto.drmTodayConfiguration = toDto((DrmTodayConfiguration) download.getDrmConfiguration());
            } else {
                dto.drmConfiguration = toDto(download.getDrmConfiguration());
            }
        }
        // Both helpers are @NonNull and call size() directly, so getHeaderParams and
        // getQueryParams must return a Bundle here.
        dto.headers = toHeadersDto(download.getHeaderParams());
        dto.queryParams = toQueryParamsDto(download.getQueryParams());
        return dto;
    }

    /**
     * The array is sized to the Bundle's key count, but only keys whose getString is non-null are
     * written. The counter i advances only on a write, so written entries are packed at the front.
     * Example: three keys, one holding a non-String value, fills entries[0] and entries[1] and
     * leaves entries[2] null.
     */
    private static DownloadDTO.HeadersEntry[] toHeadersDto(@NonNull Bundle headerParams) {
        DownloadDTO.HeadersEntry[] entries = new DownloadDTO.HeadersEntry[headerParams.size()];
        int i = 0;
        for (String key : headerParams.keySet()) {
            String value = headerParams.getString(key);
            if (value != null) {
                DownloadDTO.HeadersEntry entry = new DownloadDTO.HeadersEntry();
                entry.key = key;
                entry.value = value;
                entries[i] = entry;
                i += 1;
            }
        }
        return entries;
    }

    /**
     * Same packing as toHeadersDto, applied to the query-param Bundle. Skipped keys leave trailing
     * null slots in the returned array.
     */
    private static DownloadDTO.QueryParamsEntry[] toQueryParamsDto(@NonNull Bundle headerParams) {
        DownloadDTO.QueryParamsEntry[] entries = new DownloadDTO.QueryParamsEntry[headerParams.size()];
        int i = 0;
        for (String key : headerParams.keySet()) {
            String value = headerParams.getString(key);
            if (value != null) {
                DownloadDTO.QueryParamsEntry entry = new DownloadDTO.QueryParamsEntry();
                entry.key = key;
                entry.value = value;
                entries[i] = entry;
                i += 1;
            }
        }
        return entries;
    }

    /**
     * Null or empty chunk arrays give null, matching the read side, so an empty list round-trips
     * to null.
     */
    static ChunkDTO[] toDto(DownloadChunk[] tracks) {
        if (tracks == null) {
            return null;
        }
        if (tracks.length == 0) {
            return null;
        }
        ChunkDTO[] dtos = new ChunkDTO[tracks.length];
        for (int i = 0; i < dtos.length; i++) {
            dtos[i] = toDto(tracks[i]);
        }
        return dtos;
    }

    /**
     * Element-by-element conversion. A null or empty array gives null, just as the AudioTrackDTO
     * array overload does on read.
     */
    static AudioTrackDTO[] toDto(AudioTrack[] tracks) {
        if (tracks == null) {
            return null;
        }
        if (tracks.length == 0) {
            return null;
        }
        AudioTrackDTO[] dtos = new AudioTrackDTO[tracks.length];
        for (int i = 0; i < dtos.length; i++) {
            dtos[i] = toDto(tracks[i]);
        }
        return dtos;
    }

    /**
     * Same handling as the audio overload. Read back, an empty subtitle list becomes null.
     */
    static SubtitleTrackDTO[] toDto(SubtitleTrack[] tracks) {
        if (tracks == null) {
            return null;
        }
        if (tracks.length == 0) {
            return null;
        }
        SubtitleTrackDTO[] dtos = new SubtitleTrackDTO[tracks.length];
        for (int i = 0; i < dtos.length; i++) {
            dtos[i] = toDto(tracks[i]);
        }
        return dtos;
    }

    /**
     * Codecs and MIME type are copied only when non-null, otherwise the DTO defaults stay. fromDto
     * turns empty strings for these fields back into null.
     */
    static VideoTrackQualityDTO toDto(VideoTrackQuality q) {
        if (q == null) {
            return null;
        }
        final VideoTrackQualityDTO dto = new VideoTrackQualityDTO();
        dto.bitrate = q.getBitrate();
        dto.width = q.getWidth();
        dto.height = q.getHeight();
        dto.frameRate = q.getFrameRate();
        dto.trackIndex = q.getTrackIndex();
        dto.originalTrackIndex = q.getOriginalTrackIndex();
        if (q.getCodecs() != null) {
            dto.codecs = q.getCodecs();
        }
        if (q.getMimeType() != null) {
            dto.mimeType = q.getMimeType();
        }
        return dto;
    }

    /**
     * VideoTrackQuality is built from a media3 Format, so one is rebuilt from the stored fields.
     * No format id is stored, so a fixed id is set. The single stored bitrate fills both average
     * and peak bitrate.
     */
    static VideoTrackQuality fromDto(VideoTrackQualityDTO dto) {
        if (dto == null) {
            return null;
        }
        final Format format = new Format.Builder()
                .setId("")
                .setSampleMimeType(dto.mimeType.isEmpty() ? null : dto.mimeType)
                .setCodecs(dto.codecs.isEmpty() ? null : dto.codecs)
                .setAverageBitrate(dto.bitrate)
                .setPeakBitrate(dto.bitrate)
                .setWidth(dto.width)
                .setHeight(dto.height)
                .setFrameRate(dto.frameRate)
                .build();
        final VideoTrackQuality q = new VideoTrackQuality(format);
        q.setTrackIndex(dto.trackIndex);
        q.setOriginalTrackIndex(dto.originalTrackIndex);
        return q;
    }

    /**
     * Optional strings are copied only when the track has them. The original group and track
     * indices are packed into one int, which setOriginalIndices unpacks on read.
     */
    static AudioTrackDTO toDto(AudioTrack q) {
        if (q == null) {
            return null;
        }
        final AudioTrackDTO dto = new AudioTrackDTO();
        dto.trackIndex = q.getTrackIndex();
        dto.bitrate = q.getBitrate();
        dto.durationUs = q.getDurationUs();
        dto.audioChannels = q.getAudioChannels();
        dto.audioSamplingRate = q.getAudioSamplingRate();
        if (q.getLanguage() != null) {
            dto.language = q.getLanguage();
        }
        if (q.getCodecs() != null) {
            dto.codecs = q.getCodecs();
        }
        if (q.getMimeType() != null) {
            dto.mimeType = q.getMimeType();
        }
        if (q.getName() != null) {
            dto.name = q.getName();
        }
        if (q.getId() != null) {
            dto.id = q.getId();
        }
        dto.originalCompositeIndex = TrackIndexConverter.toCompositeIndex(
                q.getOriginalGroupIndex(),
                q.getOriginalTrackIndex()
        );
        return dto;
    }

    /**
     * The Format carries id, codecs, bitrate, channels, sample rate and language. The stored
     * sampling rate is cast to int for setSampleRate. Empty MIME type, codecs and language become
     * null, while id and name are passed as stored.
     */
    static AudioTrack fromDto(AudioTrackDTO dto) {
        if (dto == null) {
            return null;
        }
        final Format format = new Format.Builder()
                .setId(dto.id)
                .setSampleMimeType(dto.mimeType.isEmpty() ? null : dto.mimeType)
                .setCodecs(dto.codecs.isEmpty() ? null : dto.codecs)
                .setAverageBitrate(dto.bitrate)
                .setPeakBitrate(dto.bitrate)
                .setChannelCount(dto.audioChannels)
                .setSampleRate((int) dto.audioSamplingRate)
                .setSelectionFlags(1)
                .setLanguage(dto.language.isEmpty() ? null : dto.language)
                .build();
        final AudioTrack audioTrack = new AudioTrack(dto.durationUs, format);
        audioTrack.setName(dto.name);
        audioTrack.setTrackIndex(dto.trackIndex);
        setOriginalIndices(audioTrack, dto.originalCompositeIndex);
        return audioTrack;
    }

    /**
     * Same pattern as the audio overload. Absent strings are left at their defaults, and the
     * original indices are packed with toCompositeIndex.
     */
    static SubtitleTrackDTO toDto(SubtitleTrack q) {
        if (q == null) {
            return null;
        }
        final SubtitleTrackDTO dto = new SubtitleTrackDTO();
        dto.trackIndex = q.getTrackIndex();
        if (q.getLanguage() != null) {
            dto.language = q.getLanguage();
        }
        if (q.getMimeType() != null) {
            dto.mimeType = q.getMimeType();
        }
        if (q.getName() != null) {
            dto.name = q.getName();
        }
        if (q.getUrl() != null) {
            dto.url = q.getUrl();
        }
        if (q.getId() != null) {
            dto.id = q.getId();
        }
        dto.originalCompositeIndex = TrackIndexConverter.toCompositeIndex(q.getOriginalGroupIndex(), q.getOriginalTrackIndex());
        return dto;
    }

    /**
     * Empty id, MIME type and language become null in the Format. Name and URL are set only when
     * non-empty, so an empty stored value leaves the track's own default.
     */
    static SubtitleTrack fromDto(SubtitleTrackDTO dto) {
        if (dto == null) {
            return null;
        }
        final Format format = new Format.Builder()
                .setId(dto.id.isEmpty() ? null : dto.id)
                .setSampleMimeType(dto.mimeType.isEmpty() ? null : dto.mimeType)
                .setSelectionFlags(1)
                .setLanguage(dto.language.isEmpty() ? null : dto.language)
                .build();
        final SubtitleTrack subtitleTrack = new SubtitleTrack(format);
        subtitleTrack.setTrackIndex(dto.trackIndex);
        if (!dto.name.isEmpty()) {
            subtitleTrack.setName(dto.name);
        }
        if (!dto.url.isEmpty()) {
            subtitleTrack.setUrl(dto.url);
        }
        setOriginalIndices(subtitleTrack, dto.originalCompositeIndex);
        return subtitleTrack;
    }

    /**
     * Unpacks the composite index onto the track. If the converter reports -1 for both parts, the
     * value is treated as a single stored index instead of a packed pair.
     */
    private static void setOriginalIndices(@NonNull Track track, int originalCompositeIndex) {
        final int originalTrackIndex = TrackIndexConverter.toTrackFromCompositeIndex(originalCompositeIndex);
        final int originalGroupIndex = TrackIndexConverter.toTrackGroupFromCompositeIndex(originalCompositeIndex);
        final boolean isV3 = originalTrackIndex == -1 && originalGroupIndex == -1;
        if (isV3) {
            // No separate indices stored: the raw value is taken as the group index
            track.setOriginalTrackIndex(0);
            track.setOriginalGroupIndex(originalCompositeIndex);
        } else {
            track.setOriginalTrackIndex(originalTrackIndex);
            track.setOriginalGroupIndex(originalGroupIndex);
        }
    }

    /**
     * The Drm enum is stored by ordinal. The read side indexes Drm.values() with it, so reordering
     * the Drm constants would restore a different Drm, and an out-of-range number throws
     * ArrayIndexOutOfBoundsException. An empty asset id is not copied.
     */
    private static DrmTodayConfigurationDTO toDto(DrmTodayConfiguration q) {
        if (q == null) {
            return null;
        }
        final DrmTodayConfigurationDTO dto = new DrmTodayConfigurationDTO();
        if (q.assetId != null && !q.assetId.isEmpty()) {
            dto.assetId = q.assetId;
        }
        dto.url = q.url;
        dto.merchant = q.merchant;
        dto.drm = q.drm.ordinal();
        dto.user = q.userId;
        dto.sessionId = q.sessionId;
        dto.mobile = q.isDRMTodayMobile;
        if (q.drmTodayMobileRoapUrl != null) {
            dto.mobileUrl = q.drmTodayMobileRoapUrl;
        }
        dto.offlineId = q.offlineId;
        return dto;
    }

    /**
     * The required fields go to the builder constructor, with Drm rebuilt from its ordinal. An
     * empty asset id or mobile URL becomes null, mirroring toDto, which writes them only when
     * present.
     */
    private static DrmTodayConfiguration fromDto(DrmTodayConfigurationDTO dto) {
        if (dto == null) {
            return null;
        }
        final DrmTodayConfiguration.Builder builder = new DrmTodayConfiguration.Builder(
                dto.url,
                dto.user,
                dto.sessionId,
                dto.merchant,
                (dto.assetId == null || dto.assetId.isEmpty()) ? null : dto.assetId,
                Drm.values()[dto.drm]
        );
        builder.drmTodayMobile(dto.mobile);
        builder.drmTodayMobileUrl((dto.mobileUrl == null || dto.mobileUrl.isEmpty()) ? null : dto.mobileUrl);
        builder.offlineId(dto.offlineId);
        return builder.get();
    }

    /**
     * Both video and audio Drm values are stored as ordinals, so the same fixed enum order is
     * needed as in the DrmToday overload.
     */
    private static DrmConfigurationDTO toDto(DrmConfiguration q) {
        if (q == null) {
            return null;
        }
        final DrmConfigurationDTO dto = new DrmConfigurationDTO();
        dto.url = q.url;
        dto.playClearSamplesWithoutKeys = q.playClearSamplesWithoutKeys;
        dto.drm = q.drm.ordinal();
        dto.audioDrm = q.audioDrm.ordinal();
        dto.offlineId = q.offlineId;
        return dto;
    }

    /**
     * Rebuilds the plain configuration in one constructor call. Each stored ordinal must be a
     * valid index into Drm.values().
     */
    private static DrmConfiguration fromDto(DrmConfigurationDTO dto) {
        if (dto == null) {
            return null;
        }
        return new DrmConfiguration(
                dto.url,
                dto.playClearSamplesWithoutKeys,
                Drm.values()[dto.drm],
                Drm.values()[dto.audioDrm],
                dto.offlineId
        );
    }

    /**
     * Same null and empty handling as the public array helpers. It is private because only the
     * Download overload uses it.
     */
    private static VideoTrackQuality[] fromDto(DownloadsProtocol.VideoTrackQualityDTO[] dtos) {
        if (dtos == null) {
            return null;
        }
        if (dtos.length == 0) {
            return null;
        }
        VideoTrackQuality[] t = new VideoTrackQuality[dtos.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = fromDto(dtos[i]);
        }
        return t;
    }

    /**
     * Each element is unpacked by the TrackDownloadDTO overload. A null or empty array gives null,
     * which the Download setters receive as is.
     */
    private static TrackDownload[] fromDto(TrackDownloadDTO[] dtos) {
        if (dtos == null) {
            return null;
        }
        if (dtos.length == 0) {
            return null;
        }
        TrackDownload[] t = new TrackDownload[dtos.length];
        for (int i = 0; i < t.length; i++) {
            t[i] = fromDto(dtos[i]);
        }
        return t;
    }

    /**
     * Mirror of the VideoTrackQualityDTO array reader. Empty input gives null, so an empty quality
     * list round-trips to null.
     */
    private static DownloadsProtocol.VideoTrackQualityDTO[] toDto(VideoTrackQuality[] tracks) {
        if (tracks == null) {
            return null;
        }
        if (tracks.length == 0) {
            return null;
        }
        DownloadsProtocol.VideoTrackQualityDTO[] dtos = new DownloadsProtocol.VideoTrackQualityDTO[tracks.length];
        for (int i = 0; i < dtos.length; i++) {
            dtos[i] = toDto(tracks[i]);
        }
        return dtos;
    }

    /**
     * Converts each TrackDownload in order. Null or empty input gives null, matching the read
     * path.
     */
    private static TrackDownloadDTO[] toDto(TrackDownload[] tracks) {
        if (tracks == null) {
            return null;
        }
        if (tracks.length == 0) {
            return null;
        }
        TrackDownloadDTO[] dtos = new TrackDownloadDTO[tracks.length];
        for (int i = 0; i < dtos.length; i++) {
            dtos[i] = toDto(tracks[i]);
        }
        return dtos;
    }


    /**
     * A track is saved as completed only if its flag is set and waitingForTasksCount is zero, so a
     * track with pending tasks is restored with completed false. The group and track indices are
     * packed in the order the read side unpacks them.
     */
    private static TrackDownloadDTO toDto(TrackDownload track) {
        if (track == null) {
            return null;
        }
        final TrackDownloadDTO dto = new TrackDownloadDTO();
        dto.removeHdContent = track.removeHdContent;
        dto.completed = track.completed && track.waitingForTasksCount == 0;
        dto.positionUs = track.positionUs;
        dto.type = track.type;
        dto.originalCompositeIndex = TrackIndexConverter.toCompositeIndex(track.originalTrackGroupIndex, track.originalTrackIndex);
        dto.enumIndex = track.trackIndex;
        dto.bytesRead = track.bytesRead;
        dto.contentType = track.contentType;
        dto.size = track.size;
        return dto;
    }
}
