/* Stand-in for the media3 fork's DashPeriodNotFoundException (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.dash;

import java.io.IOException;

/** Thrown when a DASH period the player needs is no longer in the manifest. */
public final class DashPeriodNotFoundException extends IOException {

    public DashPeriodNotFoundException(String message) {
        super(message);
    }
}
