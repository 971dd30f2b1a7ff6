/*
 * Checked exception for a playlist item that failed. It holds the failed item's config, that
 * item's index, the index of the current item and a snapshot of the whole playlist, which
 * BranovexPlayerException copies into its error bundle.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;

import java.util.ArrayList;
import java.util.List;

public class PlaylistException extends Exception {

  @NonNull private final PlayerConfig failedConfig;
  private final int failedItemIndex;
  private final int currentItemIndex;
  @NonNull private final ArrayList<PlayerConfig> playlistSnapshot;

  @NonNull
  public static PlaylistException create(@NonNull PlayerConfig failedConfig,
      int failedItemIndex,
      int currentItemIndex,
      @NonNull List<PlayerConfig> playlistSnapshot,
      @Nullable Throwable cause) {
    return new PlaylistException(cause, failedConfig, failedItemIndex, currentItemIndex,
        playlistSnapshot);
  }

  private PlaylistException(@Nullable Throwable cause,
      @NonNull PlayerConfig failedConfig,
      int failedItemIndex,
      int currentItemIndex, @NonNull List<PlayerConfig> playlistSnapshot) {
    super(cause);
    this.failedConfig = failedConfig;
    this.failedItemIndex = failedItemIndex;
    this.currentItemIndex = currentItemIndex;
    // Copied so later changes to the caller's list do not alter the snapshot.
    this.playlistSnapshot = new ArrayList<>(playlistSnapshot);
  }

  @NonNull
  public PlayerConfig getFailedConfig() {
    return failedConfig;
  }

  public int getFailedItemIndex() {
    return failedItemIndex;
  }

  public int getCurrentItemIndex() {
    return currentItemIndex;
  }

  @NonNull
  public ArrayList<PlayerConfig> getPlaylistSnapshot() {
    // A new list on each call keeps callers from changing the stored snapshot; the PlayerConfig
    // objects themselves are shared.
    return new ArrayList<>(playlistSnapshot);
  }
}
