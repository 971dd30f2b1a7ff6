/* Stand-in for the media3 fork's DrmSessionManagerProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.drm;

import com.branovex.media3.common.MediaItem;

/** Gives the DrmSessionManager for a media item. */
public interface DrmSessionManagerProvider {

    DrmSessionManager get(MediaItem mediaItem);
}
