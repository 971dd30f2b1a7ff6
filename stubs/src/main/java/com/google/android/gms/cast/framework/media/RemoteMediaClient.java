/* Stand-in for Google Cast's RemoteMediaClient: no device; records every call it gets and reports back the loaded media and chosen tracks; only the members this project uses. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Controls the media on the receiver. Nothing is sent anywhere: each call is appended to
 * {@link #calls}, the loaded MediaInfo is returned by {@link #getMediaInfo()}, and the status
 * reports the track ids last set with {@link #setActiveMediaTracks} (null before any load).
 */
public class RemoteMediaClient {

    /** One received call: its method name and arguments as given. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object... args) {
            this.method = method;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return method + Arrays.deepToString(args.toArray());
        }
    }

    /** Every call received, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private MediaInfo mediaInfo;
    private long[] activeTrackIds;
    private TextTrackStyle textTrackStyle;

    /** Loads {@code mediaInfo}; recorded as ("load", mediaInfo, autoplay, playPosition). */
    public synchronized void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        calls.add(new Call("load", mediaInfo, autoplay, playPosition));
        this.mediaInfo = mediaInfo;
        this.activeTrackIds = null;
    }

    /** Recorded as ("setActiveMediaTracks", ids). */
    public synchronized void setActiveMediaTracks(long[] trackIds) {
        long[] ids = trackIds.clone();
        calls.add(new Call("setActiveMediaTracks", ids));
        this.activeTrackIds = ids;
    }

    /** Recorded as ("setTextTrackStyle", style). */
    public synchronized void setTextTrackStyle(TextTrackStyle style) {
        calls.add(new Call("setTextTrackStyle", style));
        this.textTrackStyle = style;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** Null until media is loaded. */
    public synchronized MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(activeTrackIds);
    }

    /** The style last set, or null. */
    public synchronized TextTrackStyle getTextTrackStyle() {
        return textTrackStyle;
    }
}
