/* Stand-in for the media3 fork's Id3Frame (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor.metadata.id3;

import com.branovex.media3.common.Metadata;

/** Base of ID3 frames: the four-character frame id. */
public abstract class Id3Frame implements Metadata.Entry {

    public final String id;

    protected Id3Frame(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return id;
    }
}
