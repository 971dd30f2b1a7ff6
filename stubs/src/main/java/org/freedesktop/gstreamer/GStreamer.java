/*
 * Stand-in for GStreamer's Android entry point (org.freedesktop.gstreamer.GStreamer, shipped with
 * the GStreamer Android SDK, not available here): only init, which the GStreamer media period
 * calls before it starts its native pipeline. The native libraries themselves are loaded by the
 * caller and can't be had here either, so this stand-in only checks its argument.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {

    private GStreamer() {
    }

    /**
     * Prepares GStreamer for use with the given context.
     *
     * @throws Exception if GStreamer can't be set up.
     */
    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("A context is needed to set up GStreamer");
        }
    }
}
