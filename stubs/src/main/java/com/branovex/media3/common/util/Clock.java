/* Stand-in for the media3 fork's Clock (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.common.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

/** Source of time; DEFAULT reads the system clocks. */
public interface Clock {

    Clock DEFAULT = new Clock() {
        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public long uptimeMillis() {
            return SystemClock.uptimeMillis();
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public Handler createHandler(Looper looper, @Nullable Handler.Callback callback) {
            return new Handler(looper, callback);
        }
    };

    long elapsedRealtime();

    long uptimeMillis();

    long currentTimeMillis();

    Handler createHandler(Looper looper, @Nullable Handler.Callback callback);
}
