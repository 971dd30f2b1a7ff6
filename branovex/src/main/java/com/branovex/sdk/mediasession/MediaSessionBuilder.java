/*
 * Collects the settings used to build a MediaSession: seek increments, allowed session and player
 * commands, command buttons, an optional listener, an optional service class and a session
 * activity intent. Each setter stores its value and returns the same instance, so calls can be
 * chained. The plugin component reads the package-private fields directly when it builds the
 * session. If no builder is passed to it, the component creates a fresh one, so every field must
 * hold a usable default from its initializer. The nested Listener has only empty default methods,
 * so a caller overrides just the events it needs.
 */
package com.branovex.sdk.mediasession;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for the media session configuration.
 */
public final class MediaSessionBuilder {

  /**
   * Both default increments are 10,000 ms, so one seek step moves ten seconds.
   */
  final int DEFAULT_FAST_FORWARD_MS = 10_000;
  final int DEFAULT_REWIND_MS = 10_000;

  /**
   * Built separately for each builder instance from eleven command ids. Player.Commands is a set,
   * so the order of the add calls does not change the result.
   */
  @SuppressLint("UnsafeOptInUsageError")
  final Player.Commands DEFAULT_PLAYER_COMMANDS = new Player.Commands.Builder()
      .add(1)
      .add(2)
      .add(3)
      .add(9)
      .add(7)
      .add(5)
      .add(8)
      .add(6)
      .add(16)
      .add(17)
      .add(18)
      .build();

  /**
   * Both defaults equal 10,000, so a builder whose setters are never called seeks ten seconds in
   * either direction.
   */
  int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
  int rewindMs = DEFAULT_FAST_FORWARD_MS;
  /**
   * Starts as Media3's default session command set and is replaced whole by setSessionCommands,
   * not merged with it.
   */
  @NonNull
  SessionCommands sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS;
  /**
   * Must stay declared below DEFAULT_PLAYER_COMMANDS, because instance field initializers run from
   * top to bottom.
   */
  @NonNull
  Player.Commands playerCommands = DEFAULT_PLAYER_COMMANDS;
  /**
   * Empty by default. setCommandButtons swaps in the caller's list reference without copying it,
   * so later edits the caller makes to that list show up here.
   */
  @NonNull
  ArrayList<CommandButton> commandButtons = new ArrayList<>();
  /**
   * Stays null until setListener is called with a listener.
   */
  @Nullable
  MediaSessionBuilder.Listener listener;
  /**
   * While this is null, the component builds its controller's session token against
   * SessionPlayerService. Otherwise it uses this class.
   */
  @Nullable
  Class<? extends MediaSessionService> customMediaSessionServiceClass;
  /**
   * The component passes this to the session as its activity only when it is non-null.
   */
  @Nullable
  PendingIntent pendingIntent;

  /**
   * Needs no body, since every field gets its default from its initializer.
   */
  @SuppressLint("UnsafeOptInUsageError")
  public MediaSessionBuilder() {
  }

  /**
   * Sets the rewind increment in millis.
   * @param ms the increment in millis
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setRewindIncrementMs(int ms) {
    // No range check is done, so zero or a negative value is stored as given.
    this.rewindMs = ms;
    return this;
  }

  /**
   * Sets the fast forward increment in millis.
   * @param ms the increment in millis
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setFastForwardIncrementMs(int ms) {
    // Like the rewind setter, this accepts any int without checking it.
    this.fastForwardMs = ms;
    return this;
  }

  /**
   * Sets the session commands
   *
   * @param sessionCommands the session commands
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setSessionCommands(@NonNull SessionCommands sessionCommands) {
    // Overwrites the whole command set. Pass a set that already holds every command the session
    // should allow.
    this.sessionCommands = sessionCommands;
    return this;
  }

  /**
   * Sets the player commands
   *
   * @param playerCommands the player commands
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setPlayerCommands(@NonNull Player.Commands playerCommands) {
    // Replaces the default player commands entirely, so any default command left out of the new
    // set is no longer included.
    this.playerCommands = playerCommands;
    return this;
  }

  /**
   * Sets the command buttons.
   *
   * @param commandButtons the command buttons
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setCommandButtons(@NonNull ArrayList<CommandButton> commandButtons) {
    // The caller keeps ownership of this list, and later changes to it are shared with this
    // builder.
    this.commandButtons = commandButtons;
    return this;
  }

  /**
   * Adds a listener.
   *
   * @param listener to set
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setListener(@Nullable MediaSessionBuilder.Listener listener) {
    // Passing null removes a listener set earlier.
    this.listener = listener;
    return this;
  }

  /**
   * Overrides the service class to use.
   *
   * @param customMediaSessionServiceClass the class to use
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setCustomMediaSessionServiceClass(@Nullable Class<? extends MediaSessionService> customMediaSessionServiceClass) {
    // Passing null restores the default SessionPlayerService.
    this.customMediaSessionServiceClass = customMediaSessionServiceClass;
    return this;
  }

  /**
   * Sets a pending intent.
   *
   * @param pendingIntent the intent used as session activity
   *
   * @return this builder
   */
  @NonNull
  public MediaSessionBuilder setSessionActivity(@Nullable PendingIntent pendingIntent) {
    // Passing null leaves the session without a session activity.
    this.pendingIntent = pendingIntent;
    return this;
  }

  /**
   * Equivalent to all LibrarySessionCallback methods.
   */
  public interface Listener {
    /**
     * Every method returns void and has an empty default body, so implementing the interface with
     * no overrides is valid.
     */
    default void onConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
    }

    default void onDisconnected(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
    }

    default void onCustomCommand(@NonNull MediaSession session,
                                 @NonNull MediaSession.ControllerInfo controller,
                                 @NonNull SessionCommand customCommand,
                                 @NonNull Bundle args) {}

    /**
     * @see MediaLibraryService.MediaLibrarySession.Callback#onGetChildren(MediaLibraryService.MediaLibrarySession, MediaSession.ControllerInfo, String, int, int, MediaLibraryService.LibraryParams)
     */
    default void onGetChildren(@NonNull MediaLibraryService.MediaLibrarySession session,
                               @NonNull MediaSession.ControllerInfo browser,
                               @NonNull String parentId,
                               int page,
                               int pageSize,
                               @Nullable MediaLibraryService.LibraryParams params) {
    }

    /**
     * Receives only the requested media id. No item is returned through this method.
     */
    default void onGetItem(@NonNull MediaLibraryService.MediaLibrarySession session,
                           @NonNull MediaSession.ControllerInfo browser,
                           @NonNull String mediaId){

    }

    /**
     * @see MediaLibraryService.MediaLibrarySession.Callback#onGetLibraryRoot(MediaLibraryService.MediaLibrarySession, MediaSession.ControllerInfo, MediaLibraryService.LibraryParams)
     */
    default void onGetLibraryRoot(@NonNull MediaLibraryService.MediaLibrarySession session,
                                  @NonNull MediaSession.ControllerInfo browser,
                                  @Nullable MediaLibraryService.LibraryParams params) {
    }

    /**
     * @see MediaLibraryService.MediaLibrarySession.Callback#onGetSearchResult(MediaLibraryService.MediaLibrarySession, MediaSession.ControllerInfo, String, int, int, MediaLibraryService.LibraryParams)
     */
    default void onGetSearchResult(@NonNull MediaLibraryService.MediaLibrarySession session,
                                   @NonNull MediaSession.ControllerInfo browser,
                                   @NonNull String query,
                                   int page,
                                   int pageSize,
                                   @Nullable MediaLibraryService.LibraryParams params) {
      /* no-op */
    }

    /**
     * Unlike onGetSearchResult, this takes no paging arguments, only the query and optional
     * params.
     */
    default void onSearch(@NonNull MediaLibraryService.MediaLibrarySession session,
                          @NonNull MediaSession.ControllerInfo browser,
                          @NonNull String query,
                          @Nullable MediaLibraryService.LibraryParams params) {
    }

    default void onSubscribe(@NonNull MediaLibraryService.MediaLibrarySession session,
                             @NonNull MediaSession.ControllerInfo browser,
                             @NonNull String parentId,
                             @Nullable MediaLibraryService.LibraryParams params) {
    }

    default void onUnsubscribe(@NonNull MediaLibraryService.MediaLibrarySession session,
                               @NonNull MediaSession.ControllerInfo browser,
                               @NonNull String parentId) {
    }

    /**
     * @see MediaSession.Callback#onAddMediaItems(MediaSession, MediaSession.ControllerInfo, List)
     */
    default void onAddMediaItems(@NonNull MediaSession mediaSession,
                                 @NonNull MediaSession.ControllerInfo controller,
                                 @NonNull List<MediaItem> mediaItems) {
    }

    default void onMediaButtonEvent(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controllerInfo, @NonNull Intent intent) {
    }

    /**
     * Receives only the session and the controller, with no media items.
     */
    default void onPlaybackResumption(@NonNull MediaSession mediaSession,
                                      @NonNull MediaSession.ControllerInfo controller) {
    }

    /**
     * Gets the player commands along with the controller that sent them.
     */
    default void onPlayerInteractionFinished(@NonNull MediaSession session,
                                             @NonNull MediaSession.ControllerInfo controllerInfo,
                                             @NonNull Player.Commands playerCommands) {
    }

    default void onPostConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
    }

    /**
     * startIndex and startPositionMs arrive alongside the items, so an implementer can tell where
     * playback should begin.
     */
    default void onSetMediaItems(@NonNull MediaSession mediaSession,
                                 @NonNull MediaSession.ControllerInfo controller,
                                 @NonNull List<MediaItem> mediaItems,
                                 int startIndex,
                                 long startPositionMs){}

    /**
     * This overload carries a mediaId to identify the rated item.
     */
    default void  onSetRating(@NonNull MediaSession session,
                              @NonNull MediaSession.ControllerInfo controller,
                              @NonNull String mediaId,
                              @NonNull Rating rating){}

    /**
     * This overload has no mediaId. An implementer handling both rating forms must override both
     * methods.
     */
    default void  onSetRating(@NonNull MediaSession session,
                              @NonNull MediaSession.ControllerInfo controller,
                              @NonNull Rating rating){}
  }
}
