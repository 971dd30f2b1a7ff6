/* Stand-in for Mux's CustomerVideoData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

public class CustomerVideoData extends BaseQueryData {
    /** The duration given to setVideoDuration, or null when none was set. */
    public Long getVideoDuration() {
        String value = get("videoDuration");
        return value == null ? null : Long.valueOf(value);
    }

    public void setVideoDuration(Long videoDuration) {
        set("videoDuration", videoDuration);
    }

    public void setVideoId(String videoId) {
        set("videoId", videoId);
    }

    public void setVideoIsLive(Boolean videoIsLive) {
        set("videoIsLive", videoIsLive);
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        set("videoSourceUrl", videoSourceUrl);
    }

    public void setVideoStreamType(String videoStreamType) {
        set("videoStreamType", videoStreamType);
    }
}
