/* Stand-in for the media3 fork's FilterableManifest (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.offline;

/**
 * A manifest type (DASH, HLS, Smooth Streaming) that manifest modifiers and DRM init data
 * providers work on. The project uses it only as a type bound.
 */
public interface FilterableManifest<T> {
}
