/* Stand-in for Yospace's PlaybackPolicyHandler (com.yospace.yospacefeatures): only the members this project uses. */
package com.yospace.yospacefeatures;

import com.yospace.admanagement.AdBreak;
import com.yospace.admanagement.Session;

import java.util.List;

/** Decides what the viewer may do around ad breaks; playheads and durations in milliseconds. */
public interface PlaybackPolicyHandler {
    boolean canStop(long playhead, List<AdBreak> adTimeline);

    boolean canPause(long playhead, List<AdBreak> adTimeline);

    /** Milliseconds until the current advert may be skipped, 0 if now, -1 if never. */
    int canSkip(long playhead, List<AdBreak> adTimeline, long duration);

    long willSeekTo(long wantedPlayhead, List<AdBreak> adTimeline, long currentPlayhead);

    boolean canChangeVolume(boolean mute, long playhead, List<AdBreak> adTimeline);

    boolean canResize(boolean fullScreen, long playhead, List<AdBreak> adTimeline);

    boolean canClickThrough(String clickThroughUrl, long playhead, List<AdBreak> adTimeline);

    void setSessionMode(Session.SessionMode sessionMode);

    void didSkip(long wantedPlayhead, long endPlayhead, List<AdBreak> adTimeline);

    void didSeek(long wantedPlayhead, long endPlayhead, List<AdBreak> adTimeline);
}
