/* Stand-in for the media3 fork's LoadErrorHandlingPolicy (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import java.io.IOException;

/** Decides whether and when a failed load is retried. */
public interface LoadErrorHandlingPolicy {

    /** The delay before the next attempt in ms, or C.TIME_UNSET to give up. */
    long getRetryDelayMsFor(int dataType, IOException error, int errorCount);

    int getMinimumLoadableRetryCount(int dataType);
}
