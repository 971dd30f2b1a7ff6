/* Stand-in for the media3 fork's Loader (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.upstream;

import java.io.IOException;

/** Only the loading contract (Loadable, Callback, actions) is used here, by the project's own loader. */
public final class Loader {

    /** Something that loads (on a loading thread). */
    public interface Loadable {
        void cancelLoad();

        void load() throws IOException;
    }

    /** Told how a load ended; the fork passes the retry counter of the load. */
    public interface Callback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs, RetryCounter retryCounter);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released,
                RetryCounter retryCounter);

        LoadErrorAction onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error,
                RetryCounter retryCounter);
    }

    /** What to do after a failed load. */
    public static final class LoadErrorAction {
        private final int type;
        private final long retryDelayMillis;

        private LoadErrorAction(int type, long retryDelayMillis) {
            this.type = type;
            this.retryDelayMillis = retryDelayMillis;
        }

        public boolean isRetry() {
            return type == 0 || type == 1;
        }

        public long getRetryDelayMillis() {
            return retryDelayMillis;
        }
    }

    /** A loadable threw something other than an IOException. */
    public static final class UnexpectedLoaderException extends IOException {
        public UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    public static final LoadErrorAction RETRY = new LoadErrorAction(0, -9223372036854775807L);
    public static final LoadErrorAction RETRY_RESET_ERROR_COUNT = new LoadErrorAction(1, -9223372036854775807L);
    public static final LoadErrorAction DONT_RETRY = new LoadErrorAction(2, -9223372036854775807L);
    public static final LoadErrorAction DONT_RETRY_FATAL = new LoadErrorAction(3, -9223372036854775807L);

    private Loader() {
    }
}
