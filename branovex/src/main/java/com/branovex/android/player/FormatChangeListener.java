/*
 * Callback contract with one method per track kind, each given the new Format, an int reason and a
 * long songTime; only video adds a nullable VideoTrackQuality.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.media3.common.Format;

public interface FormatChangeListener {

    void onVideoFormatChange(@NonNull Format format, int reason, long songTime, @Nullable VideoTrackQuality quality);

    void onAudioFormatChange(@NonNull Format format, int reason, long songTime);

    void onSubtitleFormatChange(@NonNull Format format, int reason, long songTime);

}
