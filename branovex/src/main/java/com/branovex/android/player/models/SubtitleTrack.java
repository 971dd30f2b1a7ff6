/*
 * A subtitle track of the player model: one text format of a track group, or a side-loaded file
 * given by URL. The URL is filled in by the player for tracks of the manifest (once the selection
 * is active) and is the file's address for side-loaded tracks. A track can also be embedded in
 * another track group (for example closed captions carried in the video); then it names that
 * group.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

/**
 * A subtitle track.
 */
public class SubtitleTrack extends Track {

    @Nullable
    private final Format format;
    @Nullable
    private String url;
    @Nullable
    private String language;
    @Nullable
    private String name;
    @Nullable
    private String mimeType;
    private boolean sideloaded;
    private int embeddedTrackGroupIndex = INDEX_UNSET;

    /**
     * A track without a format, for example a side-loaded file; describe it with the setters.
     */
    public SubtitleTrack() {
        this(null);
    }

    public SubtitleTrack(@Nullable Format format) {
        this.format = format;
        if (format != null) {
            setId(format.id);
            this.language = format.language;
            this.name = format.label;
            this.mimeType = format.sampleMimeType;
        }
    }

    /**
     * The format of the track, null for a track made without one.
     */
    @Nullable
    public Format getFormat() {
        return format;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    public void setLanguage(@Nullable String language) {
        this.language = language;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(@Nullable String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * A display label: the name, else the language, else the id.
     */
    @Nullable
    public String getLabel() {
        if (name != null) {
            return name;
        }
        if (language != null) {
            return language;
        }
        return getId();
    }

    /**
     * True for tracks added from a file URL rather than found in the manifest.
     */
    public boolean getSideloaded() {
        return sideloaded;
    }

    public void setSideloaded(boolean sideloaded) {
        this.sideloaded = sideloaded;
    }

    /**
     * The group index of the track group this track is embedded in, or -1 for a track of its own.
     */
    public void setEmbeddedTrackGroupIndex(int embeddedTrackGroupIndex) {
        this.embeddedTrackGroupIndex = embeddedTrackGroupIndex;
    }

    /**
     * True when the subtitles travel inside another track group, so there is no file of their
     * own to load.
     */
    public boolean isEmbedded() {
        return embeddedTrackGroupIndex >= 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "SubtitleTrack{id=" + getId() + ", language=" + language + ", mimeType=" + mimeType
                + ", url=" + url + ", sideloaded=" + sideloaded + "}";
    }
}
