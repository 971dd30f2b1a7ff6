/*
 * What the subtitle parser needs to know about a subtitle track: its sample MIME type and the
 * format's initialization data (for example teletext page or DVB composition data).
 */
package com.branovex.sdk.base.subtitles.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public final class SubtitleFormat {

    @Nullable
    public final String sampleMimeType;

    @NonNull
    public final List<byte[]> initializationData;

    public SubtitleFormat(@Nullable String sampleMimeType, @Nullable List<byte[]> initializationData) {
        this.sampleMimeType = sampleMimeType;
        this.initializationData = initializationData != null ? initializationData : Collections.emptyList();
    }
}
