/*
 * Adapts a PlayerController to the media3 Player interface so a media session can drive playback
 * and read its state. Most calls are forwarded to the controller. Playlist editing, item
 * navigation and repeat mode only take effect when the controller is also a
 * SingleControllerPlaylist; otherwise they do nothing or fall back to the underlying player
 * returned by getPlayer(). Positions and durations pass through TimeUtils.ms2us and us2ms, because
 * media3 uses milliseconds and the controller uses a different unit. Each media3 listener is
 * wrapped in a ListenerAdapter registered on the controller, while one internal listener records
 * fatal errors and, on a model change, pushes item, timeline and metadata events to every
 * registered listener.
 */
package com.branovex.sdk.mediasession;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Size;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The opt-in lint suppression covers the whole class, so media3 members that need explicit opt-in
 * can be used here without per-member annotations.
 */
@SuppressLint("UnsafeOptInUsageError")
final class PlayerConnector implements Player {
    /**
     * Target of every forwarded call; many methods also test it with instanceof
     * SingleControllerPlaylist to decide whether playlist behaviour is available.
     */
    @NonNull
    private final PlayerController playerController;

    /**
     * Registered in the constructor and removed in release(); it is separate from the per-listener
     * adapters kept in listeners.
     */
    @NonNull
    private final PlayerListenerImpl playerListener;

    /**
     * Copied from the builder and reported as-is, whether or not the controller can actually carry
     * out each command.
     */
    @NonNull
    private final Commands playerCommands;

    /**
     * Step in milliseconds; seekForward converts it with ms2us before adding it to the controller
     * position.
     */
    private final int fastForwardMs;

    /**
     * Step in milliseconds used by seekBack, converted the same way as fastForwardMs.
     */
    private final int rewindMs;

    /**
     * Only setRepeatMode on a playlist controller changes this, so on other controllers it stays
     * REPEAT_MODE_OFF; REPEAT_MODE_ONE is stored and reported but wraps like OFF.
     */
    private int repeatMode;

    /**
     * Keyed by the caller's listener so removeListener can find the exact adapter to detach; its
     * keys are also the targets of notifyMediaItemTransition.
     */
    @NonNull
    private final HashMap<Listener, ListenerAdapter> listeners = new HashMap<>();

    /**
     * Set only by the internal listener when a fatal error arrives; nothing in this class resets
     * it to null, so getPlayerError keeps reporting the last error once one has occurred.
     */
    @Nullable
    private BranovexPlayerException playerException;

    /**
     * The internal listener is attached at once, so fatal errors and model changes are captured
     * from construction onward; repeatMode starts at OFF without touching the playlist's wrap
     * setting.
     */
    public PlayerConnector(@NonNull PlayerController playerController, @NonNull MediaSessionBuilder builder) {
        this.playerController = playerController;
        this.fastForwardMs = builder.fastForwardMs;
        this.rewindMs = builder.rewindMs;
        this.playerCommands = builder.playerCommands;
        this.playerListener = new PlayerListenerImpl();
        this.playerController.addPlayerListener(this.playerListener);
        this.repeatMode = REPEAT_MODE_OFF;
    }

    @NonNull
    @Override
    public Looper getApplicationLooper() {
        // media3 expects Player methods to be called on this looper's thread, so the session uses
        // the main thread.
        return Looper.getMainLooper();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        // A listener that is already registered is ignored, so it never receives the same event
        // twice.
        if (this.listeners.containsKey(listener)) {
            return;
        }
        // The adapter gets both the controller and this connector, so it can translate controller
        // events into media3 callbacks for this Player.
        var adapter = new ListenerAdapter(listener, this.playerController, this);
        this.playerController.addPlayerListener(adapter.getPlayerListener());
        // The playlist listener is attached only for playlist controllers; removeListener repeats
        // the same check so the attach and detach steps stay paired.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            playlist.addPlaylistListener(adapter.getPlaylistListener());
        }
        this.listeners.put(listener, adapter);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        // Removing a listener that was never added finds no adapter and does nothing.
        var adapter = this.listeners.get(listener);
        if (adapter != null) {
            this.playerController.removePlayerListener(adapter.getPlayerListener());
            if (this.playerController instanceof SingleControllerPlaylist) {
                var playlist = ((SingleControllerPlaylist) this.playerController);
                playlist.removePlaylistListener(adapter.getPlaylistListener());
            }
            this.listeners.remove(listener);
        }
    }

    @Override
    public void setMediaItems(@NonNull List<MediaItem> mediaItems) {
        // Replacing the list is done as clear-then-add; on a non-playlist controller the call has
        // no effect.
        if (this.playerController instanceof SingleControllerPlaylist) {
            this.clearMediaItems();
            this.addMediaItems(mediaItems);
        }
    }

    /**
     * resetPosition is ignored; the list is replaced exactly as in the single-argument form.
     */
    @Override
    public void setMediaItems(@NonNull List<MediaItem> mediaItems, boolean resetPosition) {
        this.setMediaItems(mediaItems);
    }

    /**
     * startIndex and startPositionMs are ignored; the list is replaced exactly as in the
     * single-argument form.
     */
    @Override
    public void setMediaItems(@NonNull List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        this.setMediaItems(mediaItems);
    }

    /**
     * The item is wrapped in a one-element list so it goes through the same clear-then-add path as
     * a full list.
     */
    @Override
    public void setMediaItem(@NonNull MediaItem mediaItem) {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var list = new ArrayList<MediaItem>();
            list.add(mediaItem);
            this.setMediaItems(list);
        }
    }

    /**
     * startPositionMs is ignored.
     */
    @Override
    public void setMediaItem(@NonNull MediaItem mediaItem, long startPositionMs) {
        this.setMediaItem(mediaItem);
    }

    /**
     * resetPosition is ignored.
     */
    @Override
    public void setMediaItem(@NonNull MediaItem mediaItem, boolean resetPosition) {
        this.setMediaItem(mediaItem);
    }

    @Override
    public void addMediaItem(@NonNull MediaItem mediaItem) {
        // The item is wrapped in a one-element list and added through addMediaItems.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var list = new ArrayList<MediaItem>();
            list.add(mediaItem);
            this.addMediaItems(list);
        }
    }

    /**
     * The index is ignored; the item takes the same path as addMediaItem(MediaItem).
     */
    @Override
    public void addMediaItem(int index, @NonNull MediaItem mediaItem) {
        this.addMediaItem(mediaItem);
    }

    /**
     * Each MediaItem is converted to a PlayerConfig and added one at a time in list order; an
     * empty list adds nothing.
     */
    @Override
    public void addMediaItems(@NonNull List<MediaItem> mediaItems) {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            for (var mediaItem: mediaItems) {
                var playerConfig = MediaItemConverter.toPlayerConfig(mediaItem);
                playlist.addItem(playerConfig);
            }
        }
    }

    /**
     * The index is ignored; items take the same path as addMediaItems(List).
     */
    @Override
    public void addMediaItems(int index, @NonNull List<MediaItem> mediaItems) {
        this.addMediaItems(mediaItems);
    }

    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        // Not supported
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        // Not supported
    }

    @Override
    public void replaceMediaItem(int index, @NonNull MediaItem mediaItem) {
        // Not supported
    }

    @Override
    public void replaceMediaItems(int fromIndex, int toIndex, @NonNull List<MediaItem> mediaItems) {
        // Not supported
    }

    @Override
    public void removeMediaItem(int index) {
        // Not supported
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        // Not supported
    }

    @Override
    public void clearMediaItems() {
        // Each config returned by getPlaylist() is passed to removeItem one at a time;
        // non-playlist controllers are left untouched.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            var playerConfigs = playlist.getPlaylist();
            for (var config: playerConfigs) {
                playlist.removeItem(config);
            }
        }
    }

    @Override
    public boolean isCommandAvailable(int command) {
        // The answer comes only from the builder's command set, not from the controller's current
        // state.
        return this.playerCommands.contains(command);
    }

    @Override
    public boolean canAdvertiseSession() {
        // Returns true in every case.
        return true;
    }

    @NonNull
    @Override
    public Commands getAvailableCommands() {
        return this.playerCommands;
    }

    @Override
    public void prepare() {
        // Nop
    }

    @Override
    public int getPlaybackState() {
        // Playing and Pausing both map to STATE_READY because media3 expresses pause through
        // playWhenReady, not through the state; Buffering maps to BUFFERING, Finished to ENDED,
        // and any other state to IDLE.
        var state = this.playerController.getPlayerState();
        switch (state) {
            case Playing:
            case Pausing:
                return STATE_READY;
            case Buffering:
                return STATE_BUFFERING;
            case Finished:
                return STATE_ENDED;
            default:
                return STATE_IDLE;
        }
    }

    @Override
    public int getPlaybackSuppressionReason() {
        // No suppression reason is ever reported.
        return Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public boolean isPlaying() {
        // Only Playing counts, so a buffering item reports false here even while isLoading is
        // true.
        return this.playerController.getPlayerState() == PlayerController.State.Playing;
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        // A new PlaybackException is built on each call from the stored error's message and cause,
        // with an error code argument of 0.
        if (this.playerException != null) {
            return new PlaybackException(this.playerException.getMessage(), this.playerException.getCause(), 0);
        } else {
            return null;
        }
    }

    @Override
    public void play() {
        this.playerController.play();
    }

    @Override
    public void pause() {
        this.playerController.pause();
    }

    /**
     * true maps to play() and false to pause(), the same calls used by play and pause.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) {
            this.playerController.play();
        } else {
            this.playerController.pause();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        // The flag is read from the underlying player; without one the connector reports false.
        if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getPlayWhenReady();
        }
        return false;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // On a non-playlist controller the call is ignored and the stored mode does not change.
        if (this.playerController instanceof SingleControllerPlaylist) {
            this.repeatMode = repeatMode;
            var playlist = ((SingleControllerPlaylist) this.playerController);
            // Only REPEAT_MODE_ALL turns on wrapping at the playlist edges; REPEAT_MODE_ONE and
            // REPEAT_MODE_OFF both turn it off.
            if (repeatMode == REPEAT_MODE_ALL) {
                playlist.setWrapAroundPlaylistEdges(true);
            } else {
                playlist.setWrapAroundPlaylistEdges(false);
            }
        }
    }

    @Override
    public int getRepeatMode() {
        return this.repeatMode;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        // Ignored
    }

    @Override
    public boolean getShuffleModeEnabled() {
        // Shuffle is always reported as off, matching setShuffleModeEnabled ignoring its argument.
        return false;
    }

    @Override
    public boolean isLoading() {
        // Loading is taken to mean the Buffering state.
        return this.playerController.getPlayerState() == PlayerController.State.Buffering;
    }

    @Override
    public void seekToDefaultPosition() {
        // Without an underlying player this does nothing.
        if (this.playerController.getPlayer() != null) {
            this.playerController.getPlayer().seekToDefaultPosition();
        }
    }

    @Override
    public void seekToDefaultPosition(int mediaItemIndex) {
        // On a playlist the index selects the item through playItem; otherwise the index goes to
        // the underlying player, and with neither nothing happens.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            playlist.playItem(mediaItemIndex);
        } else if (this.playerController.getPlayer() != null) {
            this.playerController.getPlayer().seekToDefaultPosition(mediaItemIndex);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // The media3 millisecond position is converted with ms2us before it reaches the
        // controller.
        this.playerController.setPosition(TimeUtils.ms2us(positionMs));
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        // On a playlist both the index and the converted position go to playItem; on the fallback
        // path positionMs is passed unconverted to the underlying player.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            playlist.playItem(mediaItemIndex, TimeUtils.ms2us(positionMs));
        } else if (this.playerController.getPlayer() != null) {
            this.playerController.getPlayer().seekTo(mediaItemIndex, positionMs);
        }
    }

    @Override
    public long getSeekBackIncrement() {
        // The configured step is returned in milliseconds, widened to long.
        return this.rewindMs;
    }

    @Override
    public void seekBack() {
        // The target is clamped at zero; for example, at 3 s with a 5 s rewind step the difference
        // is negative, so the seek goes to the start.
        var position = this.playerController.getPosition() - TimeUtils.ms2us(this.rewindMs);
        if (position < 0) {
            position = 0;
        }
        this.playerController.setPosition(position);
    }

    @Override
    public long getSeekForwardIncrement() {
        return this.fastForwardMs;
    }

    @Override
    public void seekForward() {
        // The target is clamped to the duration unless the duration is C.TIME_UNSET; for example,
        // at 58 s with a 10 s step on a 60 s item the seek lands at 60 s.
        var position = this.playerController.getPosition() + TimeUtils.ms2us(this.fastForwardMs);
        // C.TIME_UNSET is a large negative constant, so without the second test an unknown
        // duration would always win the comparison and become the seek target.
        if (position > this.playerController.getDuration() &&
                this.playerController.getDuration() != C.TIME_UNSET) {
            position = this.playerController.getDuration();
        }
        this.playerController.setPosition(position);
    }

    @Override
    public boolean hasPreviousMediaItem() {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            // The playlist signals "no previous item" with -1; non-playlist controllers never have
            // one.
            return playlist.getPreviousItemIndex() != -1;
        }
        return false;
    }

    @Override
    public void seekToPreviousWindow() {
        this.seekToPreviousMediaItem();
    }

    @Override
    public void seekToPreviousMediaItem() {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            // This always moves to the previous item, whatever the position in the current item.
            playlist.previousItem();
        }
    }

    @Override
    public long getMaxSeekToPreviousPosition() {
        // Reports 0, which matches seekToPrevious below always changing item instead of restarting
        // the current one.
        return 0;
    }

    @Override
    public void seekToPrevious() {
        this.seekToPreviousMediaItem();
    }

    @Override
    public boolean hasNext() {
        return this.hasNextMediaItem();
    }

    @Override
    public boolean hasNextWindow() {
        return this.hasNextMediaItem();
    }

    @Override
    public boolean hasNextMediaItem() {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            // The playlist signals "no next item" with -1; non-playlist controllers never have
            // one.
            return playlist.getNextItemIndex() != -1;
        }
        return false;
    }

    @Override
    public void next() {
        this.seekToNextMediaItem();
    }

    @Override
    public void seekToNextWindow() {
        this.seekToNextMediaItem();
    }

    @Override
    public void seekToNextMediaItem() {
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            playlist.nextItem();
        }
    }

    @Override
    public void seekToNext() {
        this.seekToNextMediaItem();
    }

    @Override
    public void setPlaybackParameters(@NonNull PlaybackParameters playbackParameters) {
        // Only the speed is applied; the pitch in the parameters is dropped.
        this.playerController.setSpeed(playbackParameters.speed);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        this.playerController.setSpeed(speed);
    }

    @NonNull
    @Override
    public PlaybackParameters getPlaybackParameters() {
        // Pitch is always reported as 1, since only speed reaches the controller.
        return new PlaybackParameters(this.playerController.getSpeed(), 1);
    }

    @Override
    public void stop() {
        // Stop only pauses; no item, position or resource is cleared here.
        this.playerController.pause();
    }

    @Override
    public void release() {
        // The internal listener is detached first, then the controller is released.
        this.playerController.removePlayerListener(this.playerListener);
        this.playerController.release();
    }

    @NonNull
    @Override
    public Tracks getCurrentTracks() {
        // A new, empty Tracks is returned on each call.
        var list = new ArrayList<Tracks.Group>();
        return new Tracks(list);
    }

    @NonNull
    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        // Default parameters are built from the controller's context; since
        // setTrackSelectionParameters ignores its input, this never reflects a change.
        return new TrackSelectionParameters.Builder(this.playerController.getContext()).build();
    }

    @Override
    public void setTrackSelectionParameters(@NonNull TrackSelectionParameters parameters) {
        // Ignored
    }

    @NonNull
    @Override
    public MediaMetadata getMediaMetadata() {
        // Metadata comes from the playlist's current item or, on other controllers, from the
        // current PlayerConfig; with no item an empty MediaMetadata is returned instead of null.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            if (playlist.getCurrentItem() != null) {
                return MediaItemConverter.toMediaItem(playlist.getCurrentItem()).mediaMetadata;
            } else {
                return new MediaMetadata.Builder().build();
            }
        } else {
            if (this.playerController.getPlayerConfig() != null) {
                return MediaItemConverter.toMediaItem(this.playerController.getPlayerConfig())
                        .mediaMetadata;
            } else {
                return new MediaMetadata.Builder().build();
            }
        }
    }

    @NonNull
    @Override
    public MediaMetadata getPlaylistMetadata() {
        // Playlist metadata is reported as the current item's metadata.
        return this.getMediaMetadata();
    }

    @Override
    public void setPlaylistMetadata(@NonNull MediaMetadata mediaMetadata) {
        // Ignored
    }

    @Nullable
    @Override
    public Object getCurrentManifest() {
        // Null when there is no underlying player.
        if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getCurrentManifest();
        }
        return null;
    }

    @NonNull
    @Override
    public Timeline getCurrentTimeline() {
        // The underlying player's timeline is converted to a media3 Timeline; with no player an
        // empty timeline is returned.
        if (this.playerController.getPlayer() != null) {
            var timeline = this.playerController.getPlayer().getCurrentTimeline();
            return TimelineConverter.toMedia3Timeline(timeline);
        }
        return Timeline.EMPTY;
    }

    @Override
    public int getCurrentPeriodIndex() {
        // Always 0.
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        // The index comes from the playlist first, then from the underlying player, and is 0 when
        // neither is available.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            return playlist.getCurrentItemIndex();
        } else if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getCurrentWindowIndex();
        }
        return 0;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return this.getCurrentWindowIndex();
    }

    @Override
    public int getNextWindowIndex() {
        // A playlist returns -1 when there is no next item; without a playlist or a player the
        // fallback is 0.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            return playlist.getNextItemIndex();
        } else if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getNextWindowIndex();
        }
        return 0;
    }

    @Override
    public int getNextMediaItemIndex() {
        return this.getNextWindowIndex();
    }

    @Override
    public int getPreviousWindowIndex() {
        // A playlist returns -1 when there is no previous item; without a playlist or a player the
        // fallback is 0.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            return playlist.getPreviousItemIndex();
        } else if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getPreviousWindowIndex();
        }
        return 0;
    }

    @Override
    public int getPreviousMediaItemIndex() {
        return this.getPreviousWindowIndex();
    }

    @Nullable
    @Override
    public MediaItem getCurrentMediaItem() {
        // Follows the same source order as getMediaMetadata, returning null instead of an empty
        // value when no item is loaded.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            if (playlist.getCurrentItem() != null) {
                return MediaItemConverter.toMediaItem(playlist.getCurrentItem());
            } else {
                return null;
            }
        } else {
            if (this.playerController.getPlayerConfig() != null) {
                return MediaItemConverter.toMediaItem(this.playerController.getPlayerConfig());
            } else {
                return null;
            }
        }
    }

    @Override
    public int getMediaItemCount() {
        // A non-playlist controller counts as one item even when no config is loaded.
        if (this.playerController instanceof SingleControllerPlaylist) {
            var playlist = ((SingleControllerPlaylist) this.playerController);
            return playlist.getSize();
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public MediaItem getMediaItemAt(int index) {
        // An empty MediaItem is returned for any index, including one out of range.
        return new MediaItem.Builder().build();
    }

    @Override
    public long getDuration() {
        // The controller duration is converted with us2ms into media3 milliseconds.
        return TimeUtils.us2ms(this.playerController.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        return TimeUtils.us2ms(this.playerController.getPosition());
    }

    @Override
    public long getBufferedPosition() {
        // Derived from the percentage, not read directly: for example, 40 percent of a 120000 ms
        // duration gives 4800000 / 100 = 48000 ms, and integer division drops any remainder.
        return (this.playerController.getBufferedPercentage() * this.getDuration()) / 100L;
    }

    @Override
    public int getBufferedPercentage() {
        return this.playerController.getBufferedPercentage();
    }

    @Override
    public long getTotalBufferedDuration() {
        // The amount buffered ahead is the buffered position minus the playback position, clamped
        // at zero; for example, buffered to 30 s while playing at 25 s gives 5 s.
        var bufferSizeTimeUs = this.playerController.getBufferedPosition() - this.playerController.getPosition();
        if (bufferSizeTimeUs < 0) {
            bufferSizeTimeUs = 0;
        }
        return TimeUtils.us2ms(bufferSizeTimeUs);
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        // Never reported as dynamic.
        return false;
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return false;
    }

    @Override
    public boolean isCurrentWindowLive() {
        // Liveness comes from the controller; the window and media item variants return the same
        // value.
        return this.playerController.isLive();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return this.playerController.isLive();
    }

    @Override
    public long getCurrentLiveOffset() {
        // Reported as 0 even for live content.
        return 0;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        // Always reported as seekable.
        return true;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return true;
    }

    @Override
    public boolean isPlayingAd() {
        // Ad state comes from the underlying player; without a player no ad is playing.
        if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().isPlayingAd();
        }
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getCurrentAdGroupIndex();
        }
        // C.INDEX_UNSET is media3's value for "not in an ad group".
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        if (this.playerController.getPlayer() != null) {
            return this.playerController.getPlayer().getCurrentAdIndexInAdGroup();
        }
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentDuration() {
        // Content values equal the whole-item values because ad time is not separated out here.
        return this.getDuration();
    }

    @Override
    public long getContentPosition() {
        return this.getCurrentPosition();
    }

    @Override
    public long getContentBufferedPosition() {
        return this.getBufferedPosition();
    }

    @NonNull
    @Override
    public AudioAttributes getAudioAttributes() {
        // Default attributes are returned each time; setAudioAttributes ignores its input.
        return new AudioAttributes.Builder().build();
    }

    @Override
    public void setVolume(float volume) {
        // The volume is forwarded unchanged.
        this.playerController.setVolume(volume);
    }

    @Override
    public float getVolume() {
        return this.playerController.getVolume();
    }

    @Override
    public void clearVideoSurface() {
        // Ignored
    }

    @Override
    public void clearVideoSurface(@Nullable Surface surface) {
        // Ignored
    }

    @Override
    public void setVideoSurface(@Nullable Surface surface) {
        // Ignored
    }

    @Override
    public void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        // Ignored
    }

    @Override
    public void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        // Ignored
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // Ignored
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // Ignored
    }

    @Override
    public void setVideoTextureView(@Nullable TextureView textureView) {
        // Ignored
    }

    @Override
    public void clearVideoTextureView(@Nullable TextureView textureView) {
        // Ignored
    }

    @NonNull
    @Override
    public VideoSize getVideoSize() {
        // The size comes from the controller's video quality, or 0 x 0 when it has none.
        if (this.playerController.getVideoQuality() != null) {
            return new VideoSize(
                    this.playerController.getVideoQuality().getWidth(),
                    this.playerController.getVideoQuality().getHeight()
            );
        }
        return new VideoSize(0, 0);
    }

    @NonNull
    @Override
    public Size getSurfaceSize() {
        // Reports the video dimensions rather than a real surface, since every surface setter here
        // is ignored.
        var width = 0;
        var height = 0;
        if (this.playerController.getVideoQuality() != null) {
            width = this.playerController.getVideoQuality().getWidth();
            height = this.playerController.getVideoQuality().getHeight();
        }
        return new Size(width, height);
    }

    @NonNull
    @Override
    public CueGroup getCurrentCues() {
        var list = new ArrayList<Cue>();
        // An empty cue group with presentation time 0 is returned on each call.
        return new CueGroup(list, 0);
    }

    @NonNull
    @Override
    public DeviceInfo getDeviceInfo() {
        // Playback is always described as local.
        return new DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_LOCAL).build();
    }

    @Override
    public int getDeviceVolume() {
        // Device volume is reported as 0; the device volume setters below do nothing.
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        // Always reported as not muted.
        return false;
    }

    @Override
    public void setDeviceVolume(int volume) {
        // Not supported
    }

    @Override
    public void setDeviceVolume(int volume, int flags) {
        // Not supported
    }

    @Override
    public void increaseDeviceVolume() {
        // Not supported
    }

    @Override
    public void increaseDeviceVolume(int flags) {
        // Not supported
    }

    @Override
    public void decreaseDeviceVolume() {
        // Not supported
    }

    @Override
    public void decreaseDeviceVolume(int flags) {
        // Not supported
    }

    @Override
    public void setDeviceMuted(boolean muted) {
        // Not supported
    }

    @Override
    public void setDeviceMuted(boolean muted, int flags) {
        // Not supported
    }

    @Override
    public void setAudioAttributes(@NonNull AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // Ignored
    }

    /**
     * A null config produces a null item and empty metadata. The timeline is read once, then each
     * listener gets the transition, timeline and metadata callbacks in that order, all with the
     * playlist-changed reason.
     */
    void notifyMediaItemTransition(@Nullable PlayerConfig config) {
        MediaItem mediaItem = null;
        if (config != null) {
            mediaItem = MediaItemConverter.toMediaItem(config);
        }

        MediaMetadata mediaMetadata;
        if (mediaItem != null) {
            mediaMetadata = mediaItem.mediaMetadata;
        } else {
            mediaMetadata = new MediaMetadata.Builder().build();
        }

        var timeline = this.getCurrentTimeline();
        // The keys are copied so a listener that adds or removes listeners during a callback does
        // not change the collection being iterated.
        var listeners = new ArrayList<>(this.listeners.keySet());
        for (var listener: listeners) {
            listener.onMediaItemTransition(mediaItem, MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
            listener.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
            listener.onMediaMetadataChanged(mediaMetadata);
        }
    }

    /**
     * Keeps the connector's own state in step with the controller, apart from the per-listener
     * adapters.
     */
    private class PlayerListenerImpl extends AbstractPlayerListener {
        @Override
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
            // Stored so that getPlayerError can report it later.
            PlayerConnector.this.playerException = error;
        }

        @Override
        public void onPlayerModelChanged() {
            // The controller's current PlayerConfig is used as the new item, even for playlist
            // controllers.
            PlayerConnector.this.notifyMediaItemTransition(PlayerConnector.this.playerController.getPlayerConfig());
        }
    }
}
