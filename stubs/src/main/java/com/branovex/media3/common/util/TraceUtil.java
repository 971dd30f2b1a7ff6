/* Stand-in for the media3 fork's TraceUtil (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import android.os.Trace;

/** Wraps android.os.Trace sections. */
public final class TraceUtil {

    private TraceUtil() {
    }

    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
