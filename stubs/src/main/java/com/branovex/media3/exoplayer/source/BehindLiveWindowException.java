/* Stand-in for the media3 fork's BehindLiveWindowException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.source;

import java.io.IOException;

/** The position fell out of the live window: the media there is no longer available. */
public final class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
    }
}
