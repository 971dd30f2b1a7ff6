/* Stand-in for Yospace's YospaceFeatures (com.yospace.yospacefeatures): only the members this project uses. */
package com.yospace.yospacefeatures;

/** Holds the playback policy handler (the other two parts are never given here). */
public class YospaceFeatures {
    private PlaybackPolicyHandler playbackPolicyHandler;

    public YospaceFeatures(PlaybackPolicyHandler playbackPolicyHandler, Object unused1, Object unused2) {
        this.playbackPolicyHandler = playbackPolicyHandler;
    }

    public PlaybackPolicyHandler getPlaybackPolicyHandler() {
        return playbackPolicyHandler;
    }

    public void setPlaybackPolicyHandler(PlaybackPolicyHandler playbackPolicyHandler) {
        this.playbackPolicyHandler = playbackPolicyHandler;
    }
}
