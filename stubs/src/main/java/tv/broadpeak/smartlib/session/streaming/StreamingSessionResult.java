/* Stand-in for Broadpeak SmartLib's StreamingSessionResult (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.session.streaming;

/** The outcome of getURL: the URL to play, or null with an error. */
public class StreamingSessionResult {
    private final String url;
    private final int errorCode;
    private final String errorMessage;

    public StreamingSessionResult(String url, int errorCode, String errorMessage) {
        this.url = url;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getURL() {
        return url;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailedErrorCode() {
        return errorCode;
    }

    public String getDetailedErrorMessage() {
        return errorMessage;
    }
}
