/* Stand-in for Mux's MuxErrorException (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.muxstats;

/** A player error with a numeric code, handed to MuxStats.error. */
public class MuxErrorException extends Exception {
    private final int code;

    public MuxErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
