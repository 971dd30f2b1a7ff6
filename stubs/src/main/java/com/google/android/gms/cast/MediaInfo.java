/* Stand-in for Google Cast's MediaInfo: the media item as built, readable back; only the members this project uses. */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A media item to play on a receiver: URL, content type, stream type and duration, metadata, tracks, custom data. */
public class MediaInfo {
    /**
     * Holds a media item exactly as its Builder filled it: no setter checks its value, unset
     * objects stay null, and stream type and duration start at -1. build copies the track list
     * into a new ArrayList, so later changes to the list given to setMediaTracks do not reach a
     * built item.
     */
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    private String contentType;
    private int streamType = -1;
    private long streamDuration = -1;
    private MediaMetadata metadata;
    private List<MediaTrack> mediaTracks;
    private JSONObject customData;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    public long getStreamDuration() {
        return streamDuration;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public List<MediaTrack> getMediaTracks() {
        return mediaTracks;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    @Override
    public String toString() {
        return "MediaInfo{contentId=" + contentId + ", contentType=" + contentType + ", streamType=" + streamType
                + ", streamDuration=" + streamDuration + ", tracks=" + (mediaTracks == null ? 0 : mediaTracks.size())
                + ", customData=" + customData + "}";
    }

    /** Builds a media item for a content URL. */
    public static class Builder {
        private final String contentId;
        private String contentType;
        private int streamType = -1;
        private long streamDuration = -1;
        private MediaMetadata metadata;
        private List<MediaTrack> mediaTracks;
        private JSONObject customData;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            this.streamDuration = streamDuration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
            this.mediaTracks = mediaTracks;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaInfo build() {
            MediaInfo info = new MediaInfo(contentId);
            info.contentType = contentType;
            info.streamType = streamType;
            info.streamDuration = streamDuration;
            info.metadata = metadata;
            info.mediaTracks = mediaTracks == null ? null : new ArrayList<>(mediaTracks);
            info.customData = customData;
            return info;
        }
    }
}
