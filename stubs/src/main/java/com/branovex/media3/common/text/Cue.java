/* Stand-in for the media3 fork's Cue (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.text;

import androidx.annotation.Nullable;

/** One piece of subtitle text to show. */
public final class Cue {

    /** Builds Cues. */
    public static final class Builder {
        @Nullable
        private CharSequence text;

        public Builder() {
        }

        public Builder setText(@Nullable CharSequence text) {
            this.text = text;
            return this;
        }

        public Cue build() {
            return new Cue(text);
        }
    }

    @Nullable
    public final CharSequence text;

    private Cue(@Nullable CharSequence text) {
        this.text = text;
    }
}
