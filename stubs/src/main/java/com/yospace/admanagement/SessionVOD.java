/* Stand-in for Yospace's SessionVOD (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** A video-on-demand session; maps between playback time and content time without the ad breaks. */
public class SessionVOD extends Session {
    private SessionVOD(String url, SessionProperties properties) {
        super(url, properties);
    }

    /** Makes a session for the URL and hands it to the listener before returning. */
    public static void create(String url, SessionProperties properties, EventListener<Session> listener) {
        report(new SessionVOD(url, properties), listener);
    }

    public long getContentPositionForPlayhead(long playhead) {
        long position = playhead;
        for (AdBreak adBreak : adBreaks) {
            if (adBreak.getStart() < playhead) {
                position -= Math.min(adBreak.getDuration(), playhead - adBreak.getStart());
            }
        }
        return position;
    }

    public long getPlayheadForContentPosition(long position) {
        long playhead = position;
        for (AdBreak adBreak : adBreaks) {
            if (adBreak.getStart() <= playhead) {
                playhead += adBreak.getDuration();
            }
        }
        return playhead;
    }
}
