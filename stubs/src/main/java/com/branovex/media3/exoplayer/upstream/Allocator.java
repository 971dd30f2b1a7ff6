/* Stand-in for the media3 fork's Allocator (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

/** Hands out the memory media is loaded into (only its accounting here). */
public interface Allocator {

    void trim();

    int getTotalBytesAllocated();

    int getIndividualAllocationLength();
}
