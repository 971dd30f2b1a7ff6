/* Stand-in for the media3 fork's ExtractorOutput (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

/** Receives what an extractor finds: tracks, the end of the track list and a seek map. */
public interface ExtractorOutput {

    /** The output for track {@code id} of C.TRACK_TYPE_* {@code type} (same object for same id). */
    TrackOutput track(int id, int type);

    /** All tracks have been reported. */
    void endTracks();

    void seekMap(SeekMap seekMap);
}
