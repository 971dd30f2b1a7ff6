/* Stand-in for Broadpeak SmartLib's GenericPlayerApi (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.player;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player as a session sees it. The notify calls it receives are kept in {@link #notifications}. */
public abstract class GenericPlayerApi {
    /** e.g. "pause", "seek 1000 5000", "layerSwitch 800000", "stallEnd true". */
    public final List<String> notifications = new CopyOnWriteArrayList<>();

    public abstract String getPlayerName();

    public abstract String getVersion();

    public abstract long getCurrentPosition();

    public abstract long getTotalDuration();

    public abstract int getCurrentBitrate();

    /** No capabilities beyond the defaults. */
    public HashMap<String, Object> getCapabilities() {
        return new HashMap<>();
    }

    public void notifyFirstImage() {
        notifications.add("firstImage");
    }

    public void notifyLayerSwitch(int bitrate) {
        notifications.add("layerSwitch " + bitrate);
    }

    public void notifyPause() {
        notifications.add("pause");
    }

    public void notifyResume() {
        notifications.add("resume");
    }

    public void notifySeek(long fromPositionMs, long toPositionMs) {
        notifications.add("seek " + fromPositionMs + " " + toPositionMs);
    }

    public void notifyStallStart() {
        notifications.add("stallStart");
    }

    public void notifyStallEnd(boolean playbackDiscontinuityDetected) {
        notifications.add("stallEnd " + playbackDiscontinuityDetected);
    }
}
