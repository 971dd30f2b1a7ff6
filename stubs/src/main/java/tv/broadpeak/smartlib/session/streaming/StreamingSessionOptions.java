/* Stand-in for Broadpeak SmartLib's StreamingSessionOptions (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.session.streaming;

import java.util.HashMap;
import java.util.Map;

/** Options for a new session, by option id. */
public class StreamingSessionOptions {
    public final Map<Integer, Object> options = new HashMap<>();

    public static StreamingSessionOptions create() {
        return new StreamingSessionOptions();
    }

    public StreamingSessionOptions option(int id, boolean value) {
        options.put(id, value);
        return this;
    }
}
