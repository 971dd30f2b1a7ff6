/* Stand-in for the media3 fork's ExoDrmUtils (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.extractor;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Fork addition: DRM helpers of the extractors; the project uses only the DrmSystem marker. */
public final class ExoDrmUtils {

    /** Marks an int that names the DRM system of an IPTV stream (0 = none). */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface DrmSystem {
    }

    private ExoDrmUtils() {
    }
}
