/* Stand-in for the media3 fork's FormatHolder (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import androidx.annotation.Nullable;

import com.branovex.media3.common.Format;

/** Holds a format read from a sample stream. */
public final class FormatHolder {

    @Nullable public Format format;

    public void clear() {
        format = null;
    }
}
