/* Stand-in for the Google IMA SDK's AdError: an exception with a type and a code; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/** An ad error: whether loading or playing failed, a numeric code and a message. */
public class AdError extends Exception {

    /** Whether the error came while loading or while playing ads. */
    public enum AdErrorType {
        LOAD, PLAY
    }

    private final AdErrorType errorType;
    private final int errorCode;

    public AdError(AdErrorType errorType, int errorCode, String message) {
        super(message);
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    public AdErrorType getErrorType() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
