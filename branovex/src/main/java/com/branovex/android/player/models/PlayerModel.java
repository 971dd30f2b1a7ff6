/*
 * The tracks of the content a player has open: video tracks with their qualities, audio tracks,
 * subtitle tracks (from the manifest and side-loaded) and thumbnail tracks (side-loaded and
 * embedded in a DASH manifest), plus the video quality that is currently being played. The track
 * selector fills a new model on each selection; the controller publishes it and adds side-loaded
 * subtitle and thumbnail tracks. The lists may be read from other threads while the player
 * thread adds to them, so they are copy-on-write lists and are handed out as read-only views.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The track model of the current content.
 */
public class PlayerModel {

    @NonNull
    private final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    @NonNull
    private final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    @NonNull
    private final List<SubtitleTrack> subtitleTracks = new CopyOnWriteArrayList<>();
    @NonNull
    private final List<ThumbnailDataTrack> thumbnailDataTracks = new CopyOnWriteArrayList<>();
    @Nullable
    private volatile VideoTrackQuality currentVideoQuality;

    public PlayerModel() {
    }

    /**
     * Adds a video track at the end. A track whose index is unset gets its list position.
     */
    public void addVideoTrack(@NonNull VideoTrack track) {
        add(videoTracks, track);
    }

    public void addAudioTrack(@NonNull AudioTrack track) {
        add(audioTracks, track);
    }

    public void addSubtitleTrack(@NonNull SubtitleTrack track) {
        add(subtitleTracks, track);
    }

    public void addThumbnailTrack(@NonNull ThumbnailDataTrack track) {
        thumbnailDataTracks.add(track);
    }

    private static <T extends Track> void add(@NonNull List<T> list, @NonNull T track) {
        if (track.getTrackIndex() == Track.INDEX_UNSET) {
            track.setTrackIndex(list.size());
        }
        list.add(track);
    }

    @NonNull
    public List<VideoTrack> getVideoTracks() {
        return Collections.unmodifiableList(videoTracks);
    }

    /**
     * The video track at the given position, or null when there is none.
     */
    @Nullable
    public VideoTrack getVideoTrack(int index) {
        return index >= 0 && index < videoTracks.size() ? videoTracks.get(index) : null;
    }

    @NonNull
    public List<AudioTrack> getAudioTracks() {
        return Collections.unmodifiableList(audioTracks);
    }

    @NonNull
    public List<SubtitleTrack> getSubtitleTracks() {
        return Collections.unmodifiableList(subtitleTracks);
    }

    /**
     * The subtitle tracks that were side-loaded, in model order.
     */
    @NonNull
    public List<SubtitleTrack> getSideloadedSubtitleTracks() {
        List<SubtitleTrack> result = new ArrayList<>();
        for (SubtitleTrack track : subtitleTracks) {
            if (track.getSideloaded()) {
                result.add(track);
            }
        }
        return result;
    }

    /**
     * All thumbnail tracks: side-loaded ones and those found in the manifest.
     */
    @NonNull
    public List<ThumbnailDataTrack> getThumbnailDataTracks() {
        return Collections.unmodifiableList(thumbnailDataTracks);
    }

    /**
     * Replaces the thumbnail tracks found in the manifest with the given ones; side-loaded
     * thumbnail tracks stay.
     */
    public void updateEmbeddedThumbnailTracks(@NonNull List<ThumbnailDataTrack> embeddedTracks) {
        List<ThumbnailDataTrack> updated = new ArrayList<>();
        for (ThumbnailDataTrack track : thumbnailDataTracks) {
            if (!track.isSideloaded()) {
                updated.add(track);
            }
        }
        thumbnailDataTracks.removeAll(updated);
        thumbnailDataTracks.addAll(embeddedTracks);
    }

    /**
     * The quality that is currently played, or null when unknown.
     */
    @Nullable
    public VideoTrackQuality getCurrentVideoQuality() {
        return currentVideoQuality;
    }

    public void setVideoTrackQuality(@Nullable VideoTrackQuality quality) {
        this.currentVideoQuality = quality;
    }

    /**
     * Records the format the video renderer now receives and returns the quality of the model
     * that carries it: the first quality whose format equals it, else the first with the same
     * format id. A null format, or one no quality carries, clears the current quality and returns
     * null.
     */
    @Nullable
    public VideoTrackQuality setVideoFormat(@Nullable Format format) {
        VideoTrackQuality match = null;
        if (format != null) {
            match = findQuality(format, true);
            if (match == null && format.id != null) {
                match = findQuality(format, false);
            }
        }
        currentVideoQuality = match;
        return match;
    }

    @Nullable
    private VideoTrackQuality findQuality(@NonNull Format format, boolean exact) {
        for (VideoTrack track : videoTracks) {
            for (VideoTrackQuality quality : track.qualities) {
                if (exact ? format.equals(quality.getFormat()) : format.id.equals(quality.getFormat().id)) {
                    return quality;
                }
            }
        }
        return null;
    }
}
