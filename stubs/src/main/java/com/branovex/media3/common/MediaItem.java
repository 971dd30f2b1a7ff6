/* Stand-in for the media3 fork's MediaItem (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** What to play: a URI with an optional tag, MIME type, live settings and side-loaded subtitles. */
public final class MediaItem {

    public static final String DEFAULT_MEDIA_ID = "";

    public static final MediaItem EMPTY = new Builder().build();

    /** Builds MediaItems. Without a URI there is no local configuration. */
    public static final class Builder {
        @Nullable private String mediaId;
        @Nullable private Uri uri;
        @Nullable private String mimeType;
        @Nullable private Object tag;
        private LiveConfiguration liveConfiguration = LiveConfiguration.UNSET;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder() {
        }

        private Builder(MediaItem item) {
            mediaId = item.mediaId;
            liveConfiguration = item.liveConfiguration;
            if (item.localConfiguration != null) {
                uri = item.localConfiguration.uri;
                mimeType = item.localConfiguration.mimeType;
                tag = item.localConfiguration.tag;
                subtitleConfigurations = item.localConfiguration.subtitleConfigurations;
            }
        }

        public Builder setMediaId(@Nullable String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setUri(@Nullable String uri) {
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTag(@Nullable Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLiveConfiguration(LiveConfiguration liveConfiguration) {
            this.liveConfiguration = liveConfiguration;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = subtitleConfigurations;
            return this;
        }

        public MediaItem build() {
            LocalConfiguration local = uri == null ? null
                    : new LocalConfiguration(uri, mimeType, tag, subtitleConfigurations);
            return new MediaItem(mediaId != null ? mediaId : DEFAULT_MEDIA_ID, local, liveConfiguration);
        }
    }

    /** Where and what the media is. */
    public static final class LocalConfiguration {
        public final Uri uri;
        @Nullable public final String mimeType;
        @Nullable public final Object tag;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, @Nullable String mimeType, @Nullable Object tag,
                List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.tag = tag;
            this.subtitleConfigurations = subtitleConfigurations;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LocalConfiguration)) {
                return false;
            }
            LocalConfiguration other = (LocalConfiguration) obj;
            // SubtitleConfiguration has no equals in this stub, so this list comparison matches
            // entries only by identity. Two local configurations built separately with equal
            // subtitle values therefore compare unequal here. In media3, SubtitleConfiguration
            // compares its fields, so such configurations are equal.
            return uri.equals(other.uri) && Objects.equals(mimeType, other.mimeType)
                    && Objects.equals(tag, other.tag)
                    && subtitleConfigurations.equals(other.subtitleConfigurations);
        }

        @Override
        public int hashCode() {
            // The hash leaves out subtitleConfigurations, which equals does compare. Media3 also
            // includes the subtitle configurations and its other local settings in this hash.
            return Objects.hash(uri, mimeType, tag);
        }
    }

    /** Live playback targets; C.TIME_UNSET / C.RATE_UNSET mean "use the media's defaults". */
    public static final class LiveConfiguration {

        public static final LiveConfiguration UNSET = new Builder().build();

        public final long targetOffsetMs;
        public final long minOffsetMs;
        public final long maxOffsetMs;
        public final float minPlaybackSpeed;
        public final float maxPlaybackSpeed;

        /** Builds LiveConfigurations; all values start unset. */
        public static final class Builder {
            private long targetOffsetMs = C.TIME_UNSET;
            private long minOffsetMs = C.TIME_UNSET;
            private long maxOffsetMs = C.TIME_UNSET;
            private float minPlaybackSpeed = C.RATE_UNSET;
            private float maxPlaybackSpeed = C.RATE_UNSET;

            public Builder() {
            }

            public Builder setTargetOffsetMs(long targetOffsetMs) {
                this.targetOffsetMs = targetOffsetMs;
                return this;
            }

            public Builder setMinOffsetMs(long minOffsetMs) {
                this.minOffsetMs = minOffsetMs;
                return this;
            }

            public Builder setMaxOffsetMs(long maxOffsetMs) {
                this.maxOffsetMs = maxOffsetMs;
                return this;
            }

            public Builder setMinPlaybackSpeed(float minPlaybackSpeed) {
                this.minPlaybackSpeed = minPlaybackSpeed;
                return this;
            }

            public Builder setMaxPlaybackSpeed(float maxPlaybackSpeed) {
                this.maxPlaybackSpeed = maxPlaybackSpeed;
                return this;
            }

            public LiveConfiguration build() {
                return new LiveConfiguration(targetOffsetMs, minOffsetMs, maxOffsetMs,
                        minPlaybackSpeed, maxPlaybackSpeed);
            }
        }

        public LiveConfiguration(long targetOffsetMs, long minOffsetMs, long maxOffsetMs,
                float minPlaybackSpeed, float maxPlaybackSpeed) {
            this.targetOffsetMs = targetOffsetMs;
            this.minOffsetMs = minOffsetMs;
            this.maxOffsetMs = maxOffsetMs;
            this.minPlaybackSpeed = minPlaybackSpeed;
            this.maxPlaybackSpeed = maxPlaybackSpeed;
        }

        public Builder buildUpon() {
            return new Builder().setTargetOffsetMs(targetOffsetMs).setMinOffsetMs(minOffsetMs)
                    .setMaxOffsetMs(maxOffsetMs).setMinPlaybackSpeed(minPlaybackSpeed)
                    .setMaxPlaybackSpeed(maxPlaybackSpeed);
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LiveConfiguration)) {
                return false;
            }
            LiveConfiguration o = (LiveConfiguration) obj;
            return targetOffsetMs == o.targetOffsetMs && minOffsetMs == o.minOffsetMs
                    && maxOffsetMs == o.maxOffsetMs && minPlaybackSpeed == o.minPlaybackSpeed
                    && maxPlaybackSpeed == o.maxPlaybackSpeed;
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetOffsetMs, minOffsetMs, maxOffsetMs, minPlaybackSpeed,
                    maxPlaybackSpeed);
        }
    }

    /** A side-loaded subtitle file; the fork lets it carry Metadata for the text track. */
    public static final class SubtitleConfiguration {
        public final Uri uri;
        @Nullable public final String id;
        @Nullable public final String mimeType;
        @Nullable public final String language;
        @Nullable public final String label;
        public final int selectionFlags;
        public final int roleFlags;
        @Nullable public final Metadata metadata;

        /** Builds SubtitleConfigurations. */
        public static final class Builder {
            private Uri uri;
            @Nullable private String id;
            @Nullable private String mimeType;
            @Nullable private String language;
            @Nullable private String label;
            private int selectionFlags;
            private int roleFlags;
            @Nullable private Metadata metadata;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setUri(Uri uri) {
                this.uri = uri;
                return this;
            }

            public Builder setId(@Nullable String id) {
                this.id = id;
                return this;
            }

            public Builder setMimeType(@Nullable String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(@Nullable String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(@Nullable String label) {
                this.label = label;
                return this;
            }

            public Builder setSelectionFlags(int selectionFlags) {
                this.selectionFlags = selectionFlags;
                return this;
            }

            public Builder setRoleFlags(int roleFlags) {
                this.roleFlags = roleFlags;
                return this;
            }

            public Builder setMetadata(@Nullable Metadata metadata) {
                this.metadata = metadata;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }

        private SubtitleConfiguration(Builder b) {
            uri = b.uri;
            id = b.id;
            mimeType = b.mimeType;
            language = b.language;
            label = b.label;
            selectionFlags = b.selectionFlags;
            roleFlags = b.roleFlags;
            metadata = b.metadata;
        }
    }

    public final String mediaId;
    @Nullable
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;

    private MediaItem(String mediaId, @Nullable LocalConfiguration localConfiguration,
            LiveConfiguration liveConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
        this.liveConfiguration = liveConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) obj;
        return mediaId.equals(other.mediaId) && Objects.equals(localConfiguration, other.localConfiguration)
                && liveConfiguration.equals(other.liveConfiguration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaId, localConfiguration, liveConfiguration);
    }
}
