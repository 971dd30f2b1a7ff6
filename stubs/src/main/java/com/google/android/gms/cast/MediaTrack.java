/* Stand-in for Google Cast's MediaTrack: a track of a media item as built; only the members this project uses. */
package com.google.android.gms.cast;

import org.json.JSONObject;

/** A text, audio or video track of a media item. */
public class MediaTrack {
    /**
     * Keeps a track's fields exactly as they are given. build returns a fresh copy of the
     * Builder's track, so one Builder can go on to make more tracks without changing the ones it
     * has already built.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    private final long id;
    private final int type;
    private String name;
    private String language;
    private String contentType;
    private String contentId;
    private JSONObject customData;

    private MediaTrack(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /** Builds a track. setCustomData stands for the receiver's data on a video track. */
    public static class Builder {
        private final MediaTrack track;

        public Builder(long id, int type) {
            track = new MediaTrack(id, type);
        }

        public Builder setName(String name) {
            track.name = name;
            return this;
        }

        public Builder setLanguage(String language) {
            track.language = language;
            return this;
        }

        public Builder setContentType(String contentType) {
            track.contentType = contentType;
            return this;
        }

        public Builder setContentId(String contentId) {
            track.contentId = contentId;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            track.customData = customData;
            return this;
        }

        public MediaTrack build() {
            MediaTrack copy = new MediaTrack(track.id, track.type);
            copy.name = track.name;
            copy.language = track.language;
            copy.contentType = track.contentType;
            copy.contentId = track.contentId;
            copy.customData = track.customData;
            return copy;
        }
    }
}
