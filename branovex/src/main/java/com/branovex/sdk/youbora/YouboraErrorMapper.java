/*
 * Lets an application choose how player errors are reported to Youbora: map returns the code and
 * message to report, null for the adapter's default (the error type number and its type string),
 * or MappedError.suppress() to report nothing for that error.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.BranovexPlayerException;

public interface YouboraErrorMapper {

    @Nullable
    MappedError map(@NonNull BranovexPlayerException error);

    /**
     * The code and message reported for an error.
     */
    final class MappedError {

        private static final MappedError SUPPRESS = new MappedError(null, null);

        @Nullable
        private final String code;
        @Nullable
        private final String message;

        public MappedError(@Nullable String code, @Nullable String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * The one instance that tells the adapter not to report the error.
         */
        @NonNull
        public static MappedError suppress() {
            return SUPPRESS;
        }

        @Nullable
        public String getCode() {
            return code;
        }

        @Nullable
        public String getMessage() {
            return message;
        }
    }
}
