/* Stand-in for the media3 fork's MetadataOutput (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.metadata;

import com.branovex.media3.common.Metadata;

/** Receives the metadata a metadata renderer outputs. */
public interface MetadataOutput {

    void onMetadata(Metadata metadata);
}
