/*
 * Exposes one media item to the player as a single-period timeline and hands playback to a
 * GStreamerMediaPeriod. The constructor stores the settings in package-private fields, and the
 * media clock is stored separately through a setter. Preparing publishes a placeholder timeline,
 * and publishTimeline lets package code replace it later. Only one period may exist at a time, so
 * releasePeriod must run before createPeriod is called again.
 */
package com.branovex.media3.exoplayer.source.gstreamer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.media3.common.C;
import com.branovex.media3.common.MediaItem;
import com.branovex.media3.common.Timeline;
import com.branovex.media3.common.util.Log;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.datasource.TransferListener;
import com.branovex.media3.exoplayer.MediaClock;
import com.branovex.media3.exoplayer.source.BaseMediaSource;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.source.SinglePeriodTimeline;
import com.branovex.media3.exoplayer.upstream.Allocator;

@UnstableApi
public final class GStreamerMediaSource extends BaseMediaSource {
    private static final String TAG = "GStreamerMediaSource";

    public static final int STATE_VOID = 0;
    public static final int STATE_NULL = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_PLAYING = 4;

    final Context context;
    final MediaItem mediaItem;

    @Nullable
    final String debugThreshold;

    @Nullable
    final byte[] hdcpRxBlob;

    final long requestedRtpLatencyMs;

    @Nullable
    private volatile MediaClock mediaClock;

    @Nullable
    private volatile GStreamerMediaPeriod period;

    public GStreamerMediaSource(Context context, MediaItem mediaItem, @Nullable String debugThreshold, @Nullable byte[] hdcpRxBlob) {
        // With no latency argument, the RTP latency is C.TIME_UNSET, meaning none was requested.
        this(context, mediaItem, debugThreshold, hdcpRxBlob, C.TIME_UNSET);
    }

    public GStreamerMediaSource(Context context, MediaItem mediaItem, @Nullable String debugThreshold, @Nullable byte[] hdcpRxBlob, long rtpLatencyMs) {
        // Holding the application context keeps this long-lived source from pinning an Activity.
        this.context = context.getApplicationContext();
        this.mediaItem = mediaItem;
        this.debugThreshold = debugThreshold;
        this.hdcpRxBlob = hdcpRxBlob;
        this.requestedRtpLatencyMs = rtpLatencyMs;
    }

    public void setMediaClock(@Nullable MediaClock mediaClock) {
        // Only the change from no clock to a clock is logged; replacing or clearing the clock is
        // silent.
        if (mediaClock != null && this.mediaClock == null) {
            Log.d(TAG, "MediaClock set");
        }
        this.mediaClock = mediaClock;
    }

    @NonNull
    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        // The placeholder has an unknown duration, is not seekable, and is dynamic with a live
        // configuration.
        refreshSourceInfo(new SinglePeriodTimeline(C.TIME_UNSET, false, true, true, null, mediaItem));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {

    }

    @NonNull
    @Override
    public MediaPeriod createPeriod(@NonNull MediaSource.MediaPeriodId id, @NonNull Allocator allocator, long startPositionUs) {
        // A second createPeriod before releasePeriod throws.
        if (this.period != null) {
            throw new IllegalStateException("Only one GStreamerMediaSource period can exist at a time");
        }

        final GStreamerMediaPeriod p = new GStreamerMediaPeriod(this);
        this.period = p;
        return p;
    }

    @Override
    public void releasePeriod(@NonNull MediaPeriod mediaPeriod) {
        ((GStreamerMediaPeriod) mediaPeriod).release();
        // The field is cleared only on an identity match, so releasing a stale period never clears
        // a newer one.
        if (this.period == mediaPeriod) {
            this.period = null;
        }
    }

    @Override
    protected void releaseSourceInternal() {
    }

    @Nullable
    MediaClock getMediaClock() {
        return mediaClock;
    }
    void publishTimeline(Timeline t) {
        // Forwards the timeline through refreshSourceInfo, replacing the placeholder published at
        // prepare.
        refreshSourceInfo(t);
    }
}
