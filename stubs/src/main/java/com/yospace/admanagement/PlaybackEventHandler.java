/* Stand-in for Yospace's PlaybackEventHandler (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** What the player tells a session. */
public interface PlaybackEventHandler {
    enum PlayerEvent { READY, START, PAUSE, RESUME, STALL, CONTINUE, SEEK, ADVERT_SKIP, STOP }

    enum ViewSize { COLLAPSED, EXPANDED }

    void onPlayerEvent(PlayerEvent event, long playhead);

    void onPlayheadUpdate(long playhead);

    void onViewSizeChange(ViewSize viewSize);

    void onVolumeChange(boolean muted);
}
