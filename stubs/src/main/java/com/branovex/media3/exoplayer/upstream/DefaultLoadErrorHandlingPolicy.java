/* Stand-in for the media3 fork's DefaultLoadErrorHandlingPolicy (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import com.branovex.media3.common.C;
import com.branovex.media3.common.ParserException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Retries up to a count, a second longer each time, but never parse or file-not-found errors. */
public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {

    public static final int DEFAULT_MIN_LOADABLE_RETRY_COUNT = 3;

    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy() {
        this(DEFAULT_MIN_LOADABLE_RETRY_COUNT);
    }

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }

    @Override
    public long getRetryDelayMsFor(int dataType, IOException error, int errorCount) {
        if (error instanceof ParserException || error instanceof FileNotFoundException
                || errorCount > minimumLoadableRetryCount) {
            return C.TIME_UNSET;
        }
        return Math.min((errorCount - 1) * 1000L, 5000L);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return minimumLoadableRetryCount;
    }
}
