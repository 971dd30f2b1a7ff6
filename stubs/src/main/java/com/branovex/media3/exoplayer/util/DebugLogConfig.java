/* Stand-in for the media3 fork's DebugLogConfig (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.util;

/** Fork addition: switches for extra engine logging. */
public final class DebugLogConfig {

    private static volatile boolean logAudioPtsParsing;
    private static volatile boolean logHlsTagParsing;

    private DebugLogConfig() {
    }

    public static void setLogAudioPtsParsing(boolean enabled) {
        logAudioPtsParsing = enabled;
    }

    public static boolean isLogAudioPtsParsing() {
        return logAudioPtsParsing;
    }

    public static void setLogHlsTagParsing(boolean enabled) {
        logHlsTagParsing = enabled;
    }

    public static boolean isLogHlsTagParsing() {
        return logHlsTagParsing;
    }
}
