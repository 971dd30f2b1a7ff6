/* Stand-in for Broadpeak SmartLib's SmartLib (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionOptions;

/** The library entry point: keeps the init arguments and every session it creates. */
public class SmartLib {
    private static final SmartLib INSTANCE = new SmartLib();

    public volatile String analyticsUrl;
    public volatile String nanoCDNHost;
    public volatile String domainNames;
    public final List<StreamingSession> sessions = new CopyOnWriteArrayList<>();
    /** Error code the getURL of sessions made from now on reports; 0 gives the stream URL back. */
    public volatile int errorCode;

    public static SmartLib getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String analyticsUrl, String nanoCDNHost, String domainNames) {
        this.analyticsUrl = analyticsUrl;
        this.nanoCDNHost = nanoCDNHost;
        this.domainNames = domainNames;
    }

    public StreamingSession createStreamingSession(StreamingSessionOptions options) {
        StreamingSession session = new StreamingSession(options, errorCode);
        sessions.add(session);
        return session;
    }
}
