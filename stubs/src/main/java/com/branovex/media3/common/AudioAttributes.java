/* Stand-in for the media3 fork's AudioAttributes (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common;

import androidx.annotation.Nullable;

/** Audio attributes for playback, convertible to the platform's android.media.AudioAttributes. */
public final class AudioAttributes {

    public static final AudioAttributes DEFAULT = new Builder().build();

    /** Builds AudioAttributes; defaults: unknown content type, no flags, usage media. */
    public static final class Builder {
        private int contentType = C.AUDIO_CONTENT_TYPE_UNKNOWN;
        private int flags;
        private int usage = C.USAGE_MEDIA;

        public Builder() {
        }

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, flags, usage);
        }
    }

    public final int contentType;
    public final int flags;
    public final int usage;

    private AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    /**
     * Builds a new platform object on each call from these three fields only; Media3's
     * AudioAttributes also holds an allowed capture policy and a spatialization behavior, applies
     * them on newer API levels and compares them in equals.
     */
    public android.media.AudioAttributes getPlatformAudioAttributes() {
        return new android.media.AudioAttributes.Builder().setContentType(contentType)
                .setFlags(flags).setUsage(usage).build();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof AudioAttributes)) {
            return false;
        }
        AudioAttributes o = (AudioAttributes) obj;
        return contentType == o.contentType && flags == o.flags && usage == o.usage;
    }

    @Override
    public int hashCode() {
        return ((17 * 31 + contentType) * 31 + flags) * 31 + usage;
    }
}
