/* Stand-in for the media3 fork's LoaderErrorThrower (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import java.io.IOException;

/** Throws the error of a loader, if any. */
public interface LoaderErrorThrower {

    /** A thrower that never throws. */
    final class Dummy implements LoaderErrorThrower {
        @Override
        public void maybeThrowError() {
        }

        @Override
        public void maybeThrowError(int minRetryCount) {
        }
    }

    void maybeThrowError() throws IOException;

    void maybeThrowError(int minRetryCount) throws IOException;
}
