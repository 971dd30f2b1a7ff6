/* Stand-in for the media3 fork's IptvAnalyticsListener (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer.analytics;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

/** Fork addition: told about IPTV (multicast) reception; every method does nothing by default. */
public interface IptvAnalyticsListener {

    default void onIptvPacketsReceived(long packetCount, long byteCount) {
    }

    default void onIptvPacketsLost(long lostPacketCount) {
    }

    default void onIptvError(Exception error) {
    }

    /** Delivers events to listeners, each on its handler. */
    final class EventDispatcher {

        private static final class Entry {
            final Handler handler;
            final IptvAnalyticsListener listener;

            Entry(Handler handler, IptvAnalyticsListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }

        private final CopyOnWriteArrayList<Entry> entries = new CopyOnWriteArrayList<>();

        public void addListener(Handler handler, IptvAnalyticsListener listener) {
            entries.add(new Entry(handler, listener));
        }

        public void removeListener(IptvAnalyticsListener listener) {
            for (Entry entry : entries) {
                if (entry.listener == listener) {
                    entries.remove(entry);
                }
            }
        }

        public void packetsReceived(long packetCount, long byteCount) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onIptvPacketsReceived(packetCount, byteCount));
            }
        }

        public void packetsLost(long lostPacketCount) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onIptvPacketsLost(lostPacketCount));
            }
        }

        public void error(Exception error) {
            for (Entry e : entries) {
                e.handler.post(() -> e.listener.onIptvError(error));
            }
        }
    }
}
