/* Stand-in for the media3 fork's DefaultDrmSessionManagerProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import com.branovex.media3.common.MediaItem;

/**
 * The provider media sources use when the app sets none. The project brings its own managers
 * for protected content, so this one gives DrmSessionManager.DRM_UNSUPPORTED.
 */
public final class DefaultDrmSessionManagerProvider implements DrmSessionManagerProvider {

    public DefaultDrmSessionManagerProvider() {
    }

    @Override
    public DrmSessionManager get(MediaItem mediaItem) {
        return DrmSessionManager.DRM_UNSUPPORTED;
    }
}
