/* Stand-in for Broadpeak SmartLib's StreamingSession (tv.broadpeak.smartlib): only the members this project uses. */
package tv.broadpeak.smartlib.session.streaming;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.player.GenericPlayerApi;
import tv.broadpeak.smartlib.session.SessionReport;

/**
 * One streaming session. No server is asked: getURL gives the stream URL back as a CDN session URL,
 * with "bpk-token/&lt;token&gt;/" put before its path, the token naming the count of sessions that
 * asked for that URL ("s1t" for the first, "s2t" for the next); when SmartLib's errorCode was set at creation it gives an empty
 * URL and that code. The ad breaks are the ones a test puts into
 * {@link #adList} (in start order); {@link #poll()} does what the library's position polling does:
 * it reads the attached player's position and calls the set ad listeners. What the session is told
 * is kept in {@link #calls}, {@link #options} and the parameter maps.
 */
public class StreamingSession {
    public final StreamingSessionOptions sessionOptions;
    /** e.g. "getURL http://...", "activateAdvertising", "precacheEnded", "stop 3005", "adUserInteraction click". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<Integer, Object> options = new ConcurrentHashMap<>();
    public final Map<String, String> customParameters = new ConcurrentHashMap<>();
    public final Map<String, String> adParameters = new ConcurrentHashMap<>();
    public final List<AdBreakData> adList = new CopyOnWriteArrayList<>();
    public volatile GenericPlayerApi player;
    public volatile AdManager.AdEventsListener adEventsListener;
    public volatile AdManager.AdDataListener adDataListener;
    public volatile boolean stopped;
    private static final Map<String, AtomicInteger> TOKENS = new ConcurrentHashMap<>();
    private final int errorCode;
    private boolean adDataSent;
    private AdBreakData currentBreak;
    private AdData currentAd;

    public StreamingSession(StreamingSessionOptions sessionOptions, int errorCode) {
        this.sessionOptions = sessionOptions;
        this.errorCode = errorCode;
    }

    public void attachPlayer(GenericPlayerApi player) {
        this.player = player;
    }

    public StreamingSessionResult getURL(String url) {
        calls.add("getURL " + url);
        if (errorCode != 0) {
            return new StreamingSessionResult("", errorCode, "Session error " + errorCode);
        }
        int token = TOKENS.computeIfAbsent(url, u -> new AtomicInteger()).incrementAndGet();
        Uri uri = Uri.parse(url);
        String sessionUrl = uri.buildUpon().encodedPath("/bpk-token/s" + token + "t" + uri.getEncodedPath()).build().toString();
        return new StreamingSessionResult(sessionUrl, 0, null);
    }

    public void setOption(int id, int value) {
        options.put(id, value);
    }

    public void setOption(int id, boolean value) {
        options.put(id, value);
    }

    public void setOption(int id, String value) {
        options.put(id, value);
    }

    public void setCustomParameter(String key, String value) {
        customParameters.put(key, value);
    }

    public void setAdParameter(String key, String value) {
        adParameters.put(key, value);
    }

    public void setAdEventsListener(AdManager.AdEventsListener listener) {
        adEventsListener = listener;
    }

    public void setAdDataListener(AdManager.AdDataListener listener) {
        adDataListener = listener;
    }

    public void activateAdvertising() {
        calls.add("activateAdvertising");
    }

    public void adUserInteraction(String action) {
        calls.add("adUserInteraction " + action);
    }

    public void precacheEnded() {
        calls.add("precacheEnded");
    }

    public List<AdBreakData> getAdList() {
        return new ArrayList<>(adList);
    }

    /** The player position without the ad breaks before it. */
    public long getPositionForBookmark() {
        GenericPlayerApi p = player;
        long playhead = p == null ? 0 : p.getCurrentPosition();
        long position = playhead;
        for (AdBreakData adBreak : adList) {
            if (adBreak.getStartPosition() < playhead) {
                position -= Math.min(adBreak.getDuration(), playhead - adBreak.getStartPosition());
            }
        }
        return position;
    }

    /** The stream position of a bookmark position, counting the ad breaks before it. */
    public long getPositionForPlayback(long position) {
        long playhead = position;
        for (AdBreakData adBreak : adList) {
            if (adBreak.getStartPosition() <= playhead) {
                playhead += adBreak.getDuration();
            }
        }
        return playhead;
    }

    public SessionReport stopStreamingSession() {
        stopped = true;
        calls.add("stop");
        return new SessionReport(null);
    }

    public SessionReport stopStreamingSession(int exitCode) {
        stopped = true;
        calls.add("stop " + exitCode);
        return new SessionReport(exitCode);
    }

    /**
     * Sends the ad list to the data listener once, then compares the player position with the ad
     * breaks: leaving an ad or break calls onAdEnd / onAdBreakEnd, entering one onAdBreakBegin /
     * onAdBegin (and onAdSkippable for an ad with a skip position).
     */
    public synchronized void poll() {
        AdManager.AdDataListener dataListener = adDataListener;
        if (!adDataSent && dataListener != null) {
            adDataSent = true;
            dataListener.onAdData(new ArrayList<>(adList));
        }
        AdManager.AdEventsListener listener = adEventsListener;
        GenericPlayerApi p = player;
        if (listener == null || p == null || stopped) {
            return;
        }
        long position = p.getCurrentPosition();
        AdBreakData newBreak = null;
        AdData newAd = null;
        for (AdBreakData adBreak : adList) {
            if (adBreak.getStartPosition() <= position && position < adBreak.getStartPosition() + adBreak.getDuration()) {
                newBreak = adBreak;
                for (AdData ad : adBreak.ads) {
                    if (ad.getStartPosition() <= position && position < ad.getStartPosition() + ad.getDuration()) {
                        newAd = ad;
                    }
                }
                break;
            }
        }
        if (currentAd != null && currentAd != newAd) {
            listener.onAdEnd(currentAd, currentBreak);
            currentAd = null;
        }
        if (currentBreak != null && currentBreak != newBreak) {
            listener.onAdBreakEnd(currentBreak);
            currentBreak = null;
        }
        if (newBreak != null && currentBreak == null) {
            currentBreak = newBreak;
            listener.onAdBreakBegin(newBreak);
        }
        if (newAd != null && currentAd == null) {
            currentAd = newAd;
            listener.onAdBegin(newAd, newBreak);
            if (newAd.getSkipPosition() >= 0) {
                listener.onAdSkippable(newAd, newBreak, newAd.getSkipPosition(),
                        newAd.getStartPosition() + newAd.getDuration(),
                        newBreak.getStartPosition() + newBreak.getDuration());
            }
        }
    }
}
