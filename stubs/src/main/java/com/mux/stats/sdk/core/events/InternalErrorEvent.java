/* Stand-in for Mux's InternalErrorEvent (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.events;

/** An error reported through the event bus, with its code and message. */
public class InternalErrorEvent implements IEvent {
    private final int errorCode;
    private final String errorMessage;

    public InternalErrorEvent(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
