/* Stand-in for the media3 fork's ExoPlayer (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.branovex.media3.common.AudioAttributes;
import com.branovex.media3.common.PlaybackException;
import com.branovex.media3.common.PlaybackParameters;
import com.branovex.media3.common.Player;
import com.branovex.media3.exoplayer.source.MediaPeriod;
import com.branovex.media3.exoplayer.source.MediaSource;
import com.branovex.media3.exoplayer.trackselection.ExoTrackSelection;
import com.branovex.media3.exoplayer.trackselection.TrackSelector;
import com.branovex.media3.exoplayer.upstream.BandwidthMeter;
import com.branovex.media3.exoplayer.upstream.DefaultAllocator;

import java.util.List;

/**
 * The player engine. It plays media sources: prepares them, creates and prepares their periods,
 * asks its track selector for tracks (with its renderers' capabilities), moves through
 * IDLE/BUFFERING/READY/ENDED and advances the position on a clock, all on its application
 * looper, where its listeners are called too. Nothing is decoded or rendered.
 */
public interface ExoPlayer extends Player {

    /** Fork addition: told when a period is prepared and has its selections. */
    interface MediaPeriodListener {
        void onPeriodPrepared(MediaPeriod mediaPeriod, ExoTrackSelection[] selections);
    }

    /** The audio part of the player. */
    interface AudioComponent {
        AudioAttributes getAudioAttributes();

        void setVolume(float volume);

        float getVolume();
    }

    /** Builds players. */
    final class Builder {
        final Context context;
        @Nullable RenderersFactory renderersFactory;
        @Nullable TrackSelector trackSelector;
        @Nullable LoadControl loadControl;
        @Nullable BandwidthMeter bandwidthMeter;
        @Nullable Looper looper;
        boolean throwsWhenUsingWrongThread;
        long releaseTimeoutMs = 500;
        private boolean built;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRenderersFactory(RenderersFactory renderersFactory) {
            this.renderersFactory = renderersFactory;
            return this;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            this.loadControl = loadControl;
            return this;
        }

        public Builder setBandwidthMeter(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
            return this;
        }

        /** The looper the player is used from and calls its listeners on. */
        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        /** Fork addition: whether calls from another thread throw (else they are only logged). */
        public Builder setThrowsWhenUsingWrongThread(boolean throwsWhenUsingWrongThread) {
            this.throwsWhenUsingWrongThread = throwsWhenUsingWrongThread;
            return this;
        }

        public Builder setReleaseTimeoutMs(long releaseTimeoutMs) {
            this.releaseTimeoutMs = releaseTimeoutMs;
            return this;
        }

        public ExoPlayer build() {
            if (built) {
                throw new IllegalStateException("build() already called");
            }
            built = true;
            if (looper == null) {
                Looper current = Looper.myLooper();
                looper = current != null ? current : Looper.getMainLooper();
            }
            if (loadControl == null) {
                DefaultAllocator allocator = new DefaultAllocator(true, 64 * 1024);
                loadControl = () -> allocator;
            }
            return new ExoPlayerImpl(this);
        }
    }

    Looper getApplicationLooper();

    void addMediaPeriodListener(MediaPeriodListener listener);

    void removeMediaPeriodListener(MediaPeriodListener listener);

    void setMediaSources(List<MediaSource> mediaSources, int startWindowIndex, long startPositionMs);

    void setMediaSource(MediaSource mediaSource);

    void prepare();

    /** Sets the source (from its default position) and prepares. */
    void prepare(MediaSource mediaSource);

    @Nullable
    PlaybackException getPlayerError();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void setShuffleModeEnabled(boolean shuffleModeEnabled);

    boolean getShuffleModeEnabled();

    void seekTo(long positionMs);

    void seekTo(int windowIndex, long positionMs);

    void seekToDefaultPosition();

    void seekToDefaultPosition(int windowIndex);

    void stop();

    void release();

    int getCurrentWindowIndex();

    int getCurrentMediaItemIndex();

    int getNextWindowIndex();

    int getPreviousWindowIndex();

    long getDuration();

    long getBufferedPosition();

    int getBufferedPercentage();

    long getTotalBufferedDuration();

    /** Fork addition: start of the back buffer in the window, in ms. */
    long getBackBufferedPosition();

    /** Fork addition: the position in the current period, in ms. */
    long getPositionInPeriod();

    boolean isCurrentWindowLive();

    boolean isCurrentWindowDynamic();

    boolean isCurrentWindowSeekable();

    @Nullable
    Object getCurrentManifest();

    PlayerMessage createMessage(PlayerMessage.Target target);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    void setSeekParameters(@Nullable SeekParameters seekParameters);

    SeekParameters getSeekParameters();

    /** Fork addition: how often (ms) the renderers are driven while playing. */
    void setRenderingInterval(int renderingIntervalMs);

    /** Fork addition: use the player's own clock rather than a renderer's. */
    void setUseStandaloneMediaClock(boolean useStandaloneMediaClock);

    void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy);

    void setForegroundMode(boolean foregroundMode);

    void setVolume(float volume);

    float getVolume();

    @Nullable
    AudioComponent getAudioComponent();

    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    /** Fork addition: told instead of pausing when audio focus is lost. */
    void setAudioFocusCallback(@Nullable AudioFocusCallback audioFocusCallback);

    int getRendererCount();

    Renderer getRenderer(int index);

    int getRendererType(int index);

    @Nullable
    TrackSelector getTrackSelector();
}
