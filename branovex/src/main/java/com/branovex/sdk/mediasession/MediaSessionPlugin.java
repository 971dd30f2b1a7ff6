package com.branovex.sdk.mediasession;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.TimelineChangedListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.Timeline;
import com.branovex.logutils.Log;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * The MediaSession plugin allows you to send VES callbacks to a MediaSession.
 * It handles communication between the VES Player Controller and Media3 Player instances,
 * including listener conversion, playback control, and media buttons.
 * 
 * It follows the same design as other plugins. You must give it a PlayerController.
 */

public final class MediaSessionPlugin extends Plugin {
  private static final String TAG = "MediaSessionPlugin";

  public static final String METADATA_KEY_TITLE = "title";
  public static final String METADATA_KEY_ARTIST = "artist";
  public static final String METADATA_KEY_ARTWORK_URI = "artworkUri";

  /**
   * Whether to enable the artworkUri placeholder.
   */
  public static boolean enableArtworkUriPlaceholder = false;

  @Nullable
  private static PlayerController enabledPlayerController;

  /**
   * Enables the media session for the specified player controller.
   *
   * @param playerController the player controller to enable media session for
   */
  public static void enableMediaSession(@NonNull PlayerController playerController) {
    enableMediaSession(playerController, null);
  }

  /**
   * Enables the media session for the specified player controller.
   *
   * @param playerController the player controller to enable media session for
   * @param sessionBuilder the session configuration, or null to use the defaults
   */
  public static void enableMediaSession(@NonNull PlayerController playerController, @Nullable MediaSessionBuilder sessionBuilder) {
    enabledPlayerController = playerController;
    MediaSessionPlayerControllerComponent component = playerController.getComponent(MediaSessionPlayerControllerComponent.class);

    if (component != null) {
      component.enableMediaSession(sessionBuilder);
    }
  }

  /**
   * Disables the media session for the specified player controller.
   *
   * @param playerController the player controller to disable media session for
   */
  public static void disableMediaSession(@NonNull PlayerController playerController) {
    if (enabledPlayerController == playerController) {
      enabledPlayerController = null;
    }
    MediaSessionPlayerControllerComponent component = playerController.getComponent(MediaSessionPlayerControllerComponent.class);

    if (component != null) {
      component.disableMediaSession();
    }
  }

  /**
   * Checks if the media session is enabled for the specified player controller.
   *
   * @param playerController the player controller to check
   * @return true if media session is enabled, false otherwise
   */
  public static boolean isEnabled(@NonNull PlayerController playerController) {
    MediaSessionPlayerControllerComponent component = playerController.getComponent(MediaSessionPlayerControllerComponent.class);
    return component != null && component.isEnabled();
  }

  /**
   * Gets the MediaSession instance for the specified player controller.
   *
   * @param playerController the player controller to get media session for
   * @return the MediaSession instance, or null if not enabled
   */
  @Nullable
  public static MediaSession getMediaSession(@NonNull PlayerController playerController) {
    MediaSessionPlayerControllerComponent component = playerController.getComponent(MediaSessionPlayerControllerComponent.class);
    return component != null ? component.mediaSession : null;
  }

  @Nullable
  static PlayerController getEnabledPlayerController() {
    return enabledPlayerController;
  }

  @Override
  protected void register() {
    PlayerSDK.register(new MediaSessionPlayerControllerPlugin());
  }

  @NonNull
  @Override
  public String getId() {
    return "mediasession";
  }

  /**
   * Player controller plugin for MediaSession functionality.
   */
  private static class MediaSessionPlayerControllerPlugin implements PlayerControllerPlugin {
    @Nullable
    @Override
    public Component create(final PlayerController playerController) {
      return new MediaSessionPlayerControllerComponent(playerController);
    }
  }

  /**
   * Component that provides MediaSession integration for a specific PlayerController.
   * Handles the conversion between VES player callbacks and Media3 Player.Listener.
   */
  static final class MediaSessionPlayerControllerComponent implements PlayerControllerPlugin.Component {
    @Nullable
    private PlayerController playerController;

    @Nullable
    private PlayerListener playerListener;
    @Nullable
    private TimelineChangedListener timelineChangedListener;
    @Nullable
    private PlayerConnector playerConnector;

    @Nullable
    private MediaSession mediaSession;
    @Nullable
    private MediaSessionBuilder sessionBuilder;
    @Nullable
    private ListenableFuture<MediaController> controllerFuture;
    @Nullable
    private MediaController mediaController;

    /**
     * Creates a new MediaSession component for the specified player controller.
     *
     * @param playerController the player controller to create a component for
     */
    MediaSessionPlayerControllerComponent(@NonNull final PlayerController playerController) {
      this.playerController = playerController;

      // Listen for fatal errors and disable MediaSession if they occur
      this.playerListener = new AbstractPlayerListener() {
        @Override
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException error) {
          disableMediaSession();
        }
      };

      this.playerController.addPlayerListener(playerListener);
    }

    /**
     * Enables media session for this component.
     * Creates and initializes a Media3 MediaSession with VES player integration.
     */
    synchronized void enableMediaSession(@Nullable MediaSessionBuilder builder) {
      if (playerController == null) {
        Log.w(TAG, "Media session already destroyed");
        return;
      }

      // Check if MediaSession is already enabled
      if (mediaSession != null) {
        return; // Already enabled
      }

      this.sessionBuilder = builder != null ? builder : new MediaSessionBuilder();

      // Initialize now if the duration is known, otherwise wait for a timeline change
      if (playerController.getDuration() != -1) initializeMediaSession();
      else initializeTimelineListener();
    }

    /**
     * Disables media session for this component.
     * Cleans up MediaSession resources.
     */
    synchronized void disableMediaSession() {
      if (playerController != null && enabledPlayerController == playerController) {
        enabledPlayerController = null;
      }
      if (playerController != null) {
        // Remove timeline changed listener if it exists
        if (timelineChangedListener != null) {
          playerController.removeTimelineChangedListener(timelineChangedListener);
          timelineChangedListener = null;
        }
      }
      if (mediaSession != null) {
        // Release media controller first
        if (mediaController != null) {
          mediaController.release();
          mediaController = null;
        }
        
        // Then release the MediaSession
        mediaSession.release();
        mediaSession = null;
      }
      if (controllerFuture != null) {
        ListenableFuture<MediaController> future = controllerFuture;
        controllerFuture = null;
        MediaController.releaseFuture(future);
      }
      playerConnector = null;
    }

    void initializeTimelineListener() {
      if (playerController != null) {
        if (timelineChangedListener != null) return; // Cant have more than 1

        timelineChangedListener = new TimelineChangedListener() {
          @Override
          public void onTimelineChanged(Timeline timeline) {
            if (mediaSession == null && playerController.getDuration() != -1) {
              initializeMediaSession();
            }
          }
        };

        playerController.addTimelineChangedListener(timelineChangedListener);
      }
    }

    /**
     * Creates the Media3 MediaSession and sets up all necessary listeners and connectors.
     */
    synchronized void initializeMediaSession() {
      if (playerController == null || sessionBuilder == null) return;

      if (mediaSession != null) {
        Log.w(TAG, "Media session already initialized, skipping duplicate initialization");
        return;
      }

      initializeSessionService();

      // Create our Media3 Player implementation
      playerConnector = new PlayerConnector(playerController, sessionBuilder);
      SessionCallback callback = new SessionCallback(this.sessionBuilder);

      // Build the MediaSession
      MediaSession.Builder sessionBuilder = new MediaSession.Builder(playerController.getContext(), playerConnector);
      sessionBuilder.setCallback(callback);
      String mediaSessionId = "branovex_media_session_" + System.identityHashCode(playerController);
      sessionBuilder.setId(mediaSessionId);

      // So that we can launch the UI whenever we want
      if (this.sessionBuilder.pendingIntent != null) {
        sessionBuilder.setSessionActivity(this.sessionBuilder.pendingIntent);
      }

      mediaSession = sessionBuilder.build();
      // After init we must notify the client that the playercontroller is active and with which config
      playerConnector.notifyMediaItemTransition(playerController.getPlayerConfig());
    }

    void initializeSessionService() {
      if (playerController != null && this.sessionBuilder != null) {
        Context context = playerController.getContext();
        Class<? extends MediaSessionService> SessionServiceClass = SessionPlayerService.class;
        if (sessionBuilder.customMediaSessionServiceClass != null) {
          SessionServiceClass = this.sessionBuilder.customMediaSessionServiceClass;
        }

        ComponentName componentName = new ComponentName(context, SessionServiceClass);
        SessionToken sessionToken = new SessionToken(context, componentName);

        // Create the controller
        final ListenableFuture<MediaController> future = new MediaController.Builder(context, sessionToken).buildAsync();
        controllerFuture = future;

        future.addListener(() -> {
          synchronized (MediaSessionPlayerControllerComponent.this) {
            if (controllerFuture != future) return;
            try {
              mediaController = future.get();
            } catch (ExecutionException | InterruptedException e) {
              Log.e(TAG, "Could not get media controller: " + e.getMessage());
            }
          }
        }, new Executor() {
          @Override
          public void execute(Runnable command) {
            command.run();
          }
        });
      }
    }

    /**
     * Returns whether the media session is currently enabled for this component.
     *
     * @return true if enabled, false otherwise
     */
    boolean isEnabled() {
      return mediaSession != null;
    }

    @NonNull
    @Override
    public Class id() {
      return getClass();
    }

    /**
     * Called when the player controller is being destroyed.
     * Cleans up resources and listeners.
     */
    @Override
    public void onDestroy(@NonNull PlayerController player) {
      if (this.playerController != player) return;

      disableMediaSession();

      if (playerListener != null) {
        playerController.removePlayerListener(playerListener);
        playerListener = null;
      }
      playerController = null;
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {
      // Handled by listeners
    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {
    }
  }
}
