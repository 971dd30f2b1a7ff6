/* Stand-in for the media3 fork's MediaSourceFactory (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import androidx.annotation.Nullable;

import com.branovex.media3.exoplayer.DefaultPositionProvider;
import com.branovex.media3.exoplayer.drm.DrmSessionManagerProvider;

/**
 * Fork addition: a {@link MediaSource.Factory} that also takes a separate audio DRM provider and
 * an initial position provider.
 */
public interface MediaSourceFactory extends MediaSource.Factory {

    @Override
    MediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider);

    @Override
    MediaSourceFactory setAudioDrmSessionManagerProvider(@Nullable DrmSessionManagerProvider drmSessionManagerProvider);

    /** Where the first window starts playing (null: the source's default position). */
    @Override
    MediaSourceFactory setInitialPositionProvider(@Nullable DefaultPositionProvider defaultPositionProvider);
}
