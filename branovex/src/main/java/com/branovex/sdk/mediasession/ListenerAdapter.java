package com.branovex.sdk.mediasession;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.logutils.Log;

/**
 * Adapter class that converts VES player listener callbacks to Media3 Player.Listener callbacks.
 * This allows the MediaSession to receive updates about playback state changes from the VES player.
 */
@SuppressLint("UnsafeOptInUsageError")
class ListenerAdapter {
  private static final String TAG = "ListenerAdapter";
  
  private final Player.Listener media3Listener;
  private final PlayerController playerController;
  private final PlayerConnector playerConnector;
  private PlayerListener playerListener;
  private SingleControllerPlaylist.PlaylistListener playlistListener;
  
  // Track last known playWhenReady state to detect changes
  private boolean lastPlayWhenReady = false;

  /**
   * Creates a new ListenerAdapter that connects VES player callbacks to Media3 Player.Listener.
   *
   * @param media3Listener The Media3 Player.Listener to receive callbacks
   * @param playerController The VES PlayerController to listen to
   * @param playerConnector The Media3 Player implementation for handling commands
   */
  public ListenerAdapter(@NonNull Player.Listener media3Listener,
                        @NonNull PlayerController playerController,
                        @NonNull PlayerConnector playerConnector) {
    this.media3Listener = media3Listener;
    this.playerController = playerController;
    this.playerConnector = playerConnector;
    
    initializePlayerListener();
    initializePlaylistListener();
  }

  @NonNull
  public PlayerListener getPlayerListener() {
    return playerListener;
  }

  @NonNull
  public SingleControllerPlaylist.PlaylistListener getPlaylistListener() {
    return playlistListener;
  }

  /**
   * Initializes the VES player listener and sets up conversion to Media3 callbacks.
   */
  private void initializePlayerListener() {
    playerListener = new AbstractPlayerListener() {
      @Override
      public void onStateChanged(@NonNull PlayerController.State state) {
        // Convert VES player state to Media3 playback state
        int media3State = toMedia3PlaybackState(state);
        media3Listener.onPlaybackStateChanged(media3State);
        
        // Also report playWhenReady changes detected on state changes
        if (playerController.getPlayer() != null) {
          boolean currentPlayWhenReady = playerController.getPlayer().getPlayWhenReady();
          if (currentPlayWhenReady != lastPlayWhenReady) {
            lastPlayWhenReady = currentPlayWhenReady;
            // Use PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST as primary reason
            media3Listener.onPlayWhenReadyChanged(currentPlayWhenReady, 
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
          }
        }
      }
    };
  }

  /**
   * Initializes the playlist listener to receive item change notifications.
   */
  private void initializePlaylistListener() {
    playlistListener = new SingleControllerPlaylist.AbstractPlaylistListener() {
      @Override
      public void onItemChange(@NonNull PlayerConfig newPlayerConfig) {
        // Notify PlayerConnector to update the media item
        playerConnector.notifyMediaItemTransition(newPlayerConfig);
      }
    };
  }

  /**
   * Converts VES player state to Media3 playback state constants.
   *
   * @param veState The VES player state
   * @return The corresponding Media3 playback state
   */
  private int toMedia3PlaybackState(PlayerController.State veState) {
    switch (veState) {
      case Idle:
        return Player.STATE_IDLE;
        
      case Preparing:
      case Buffering:
        // Both preparing and buffering are mapped to Media3's buffering state
        return Player.STATE_BUFFERING;
        
      case Playing:
      case Pausing:
        // Both playing and paused are "ready" in Media3 - the difference is in playWhenReady
        return Player.STATE_READY;
        
      case Finished:
        return Player.STATE_ENDED;
        
      default:
        Log.w(TAG, "Unknown state: " + veState);
        return Player.STATE_IDLE;
    }
  }
}
