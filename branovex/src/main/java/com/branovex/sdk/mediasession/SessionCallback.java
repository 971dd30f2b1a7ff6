/*
 * Connects a Media3 library session to the settings and the optional listener held by a
 * MediaSessionBuilder. When a controller connects, it is granted the session commands, player
 * commands and custom button layout taken from that builder. Every other callback follows one
 * pattern. If the builder has a listener, the listener is told about the event with the same
 * arguments, and then the interface's default implementation runs and supplies the result. The
 * listener therefore sees each event before the default handling, but has no say in what the
 * session returns.
 */
package com.branovex.sdk.mediasession;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * Session callback for the PlayerController local session
 */
@SuppressWarnings({"ConstantConditions", "NullableProblems"})
final class SessionCallback implements MediaLibraryService.MediaLibrarySession.Callback {
    private static final String TAG = "SessionCallback";

    // Kept as a reference, so each callback reads the builder's fields, including the listener, at
    // the moment it runs rather than at construction.
    @NonNull
    private final MediaSessionBuilder mediaSessionBuilder;

    // Only stores the builder. Nothing is read from it until the first callback arrives.
    public SessionCallback(@NonNull final MediaSessionBuilder mediaSessionBuilder) {
        this.mediaSessionBuilder = mediaSessionBuilder;
    }

    // Accepts every connecting controller; no branch here rejects one. The granted commands and
    // layout are the same for all controllers, because they come from the builder and not from the
    // controller info.
    @SuppressLint("UnsafeOptInUsageError")
    @NonNull
    @Override
    public MediaSession.ConnectionResult onConnect(@NonNull final MediaSession session,
                                                   @NonNull final MediaSession.ControllerInfo controller) {
        final MediaSession.ConnectionResult.AcceptedResultBuilder builder = new MediaSession.ConnectionResult.AcceptedResultBuilder(session);
        // These three values are read only when a controller connects. Nothing in this class
        // pushes later builder changes to controllers that are already connected.
        builder.setAvailableSessionCommands(mediaSessionBuilder.sessionCommands);
        builder.setAvailablePlayerCommands(mediaSessionBuilder.playerCommands);
        builder.setCustomLayout(mediaSessionBuilder.commandButtons);
        // The listener hears about the connection before the result is built and returned, so the
        // controller is not yet accepted at this point. onPostConnect below is the hook that runs
        // after acceptance.
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onConnect(session, controller);
        }
        // The built result is returned unchanged whether or not a listener exists, so adding or
        // removing a listener never changes what a controller may do.
        return builder.build();
    }

    // Notifies the listener first and then runs the default, the same order every callback in this
    // class uses.
    @Override
    public void onDisconnected(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onDisconnected(session, controller);
        }
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }

    // Custom commands reach the listener, but the reply comes from the default implementation. A
    // listener cannot supply the SessionResult the controller receives through this path.
    @NonNull
    @Override
    public ListenableFuture<SessionResult> onCustomCommand(@NonNull MediaSession session,
                                                           @NonNull MediaSession.ControllerInfo controller,
                                                           @NonNull SessionCommand customCommand, @NonNull Bundle args) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onCustomCommand(session, controller, customCommand, args);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onCustomCommand(session, controller, customCommand, args);
    }

    // Browse requests pass page and pageSize through unchanged, with no range check here. A
    // negative page or a zero pageSize therefore reaches both the listener and the default exactly
    // as the browser sent it.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                                                   @NonNull MediaSession.ControllerInfo browser,
                                                                                   @NonNull String parentId,
                                                                                   int page,
                                                                                   int pageSize,
                                                                                   @Nullable MediaLibraryService.LibraryParams params) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onGetChildren(session, browser, parentId, page, pageSize, params);
        }
        // The children list the browser receives is the default's future; the listener call only
        // observes the request.
        return MediaLibraryService.MediaLibrarySession.Callback.super.onGetChildren(session, browser, parentId, page, pageSize, params);
    }

    // Looks up one item by mediaId. The id is forwarded as received, without an empty or format
    // check.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<MediaItem>> onGetItem(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                                @NonNull MediaSession.ControllerInfo browser,
                                                                @NonNull String mediaId) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onGetItem(session, browser, mediaId);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onGetItem(session, browser, mediaId);
    }

    // The root item shown to browsers comes from the default. The params value may be null and is
    // passed on as is to both calls.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                                       @NonNull MediaSession.ControllerInfo browser, @Nullable MediaLibraryService.LibraryParams params) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onGetLibraryRoot(session, browser, params);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onGetLibraryRoot(session, browser, params);
    }

    // Search is split across two calls: onSearch below announces a query, and this method fetches
    // one page of its results. Both forward the query string without trimming or validating it.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                                                       @NonNull MediaSession.ControllerInfo browser,
                                                                                       @NonNull String query, int page, int pageSize,
                                                                                       @Nullable MediaLibraryService.LibraryParams params) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onGetSearchResult(session, browser, query, page, pageSize, params);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onGetSearchResult(session, browser, query, page, pageSize, params);
    }

    // Announces a search. The listener learns the query here, before any later page request for it
    // arrives through onGetSearchResult.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<Void>> onSearch(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                          @NonNull MediaSession.ControllerInfo browser, @NonNull String query,
                                                          @Nullable MediaLibraryService.LibraryParams params) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onSearch(session, browser, query, params);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onSearch(session, browser, query, params);
    }

    // Subscribing to a parentId is forwarded as is. Subscribing twice to the same id reaches the
    // listener twice, since no state is kept here.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<Void>> onSubscribe(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                             @NonNull MediaSession.ControllerInfo browser, @NonNull String parentId,
                                                             @Nullable MediaLibraryService.LibraryParams params) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onSubscribe(session, browser, parentId, params);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onSubscribe(session, browser, parentId, params);
    }

    // Forwarded unconditionally, even for a parentId that was never subscribed, because this class
    // tracks no subscriptions.
    @NonNull
    @Override
    public ListenableFuture<LibraryResult<Void>> onUnsubscribe(@NonNull MediaLibraryService.MediaLibrarySession session,
                                                               @NonNull MediaSession.ControllerInfo browser, @NonNull String parentId) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onUnsubscribe(session, browser, parentId);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onUnsubscribe(session, browser, parentId);
    }

    // The listener sees the requested items before the default decides which list the player
    // actually receives. Changes the listener might want to make to that list do not flow through
    // here.
    @NonNull
    @Override
    public ListenableFuture<List<MediaItem>> onAddMediaItems(@NonNull MediaSession mediaSession,
                                                             @NonNull MediaSession.ControllerInfo controller,
                                                             @NonNull List<MediaItem> mediaItems) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onAddMediaItems(mediaSession, controller, mediaItems);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onAddMediaItems(mediaSession, controller, mediaItems);
    }

    // The returned boolean tells the session whether the button event was handled. It comes only
    // from the default, so a listener that reacts to the intent does not stop the session's own
    // handling of it.
    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public boolean onMediaButtonEvent(@NonNull MediaSession session,
                                      @NonNull MediaSession.ControllerInfo controllerInfo,
                                      @NonNull Intent intent) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onMediaButtonEvent(session, controllerInfo, intent);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
    }

    // The items and start position used to resume playback come from the default future. The
    // listener is only informed that resumption was requested.
    @SuppressLint("UnsafeOptInUsageError")
    @NonNull
    @Override
    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(@NonNull MediaSession mediaSession,
                                                                                           @NonNull MediaSession.ControllerInfo controller) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onPlaybackResumption(mediaSession, controller);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onPlaybackResumption(mediaSession, controller);
    }

    // Reports which player commands a controller's interaction involved. The listener runs before
    // the default.
    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void onPlayerInteractionFinished(@NonNull MediaSession session,
                                            @NonNull MediaSession.ControllerInfo controllerInfo,
                                            @NonNull Player.Commands playerCommands) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onPlayerInteractionFinished(session, controllerInfo, playerCommands);
        }
        MediaLibraryService.MediaLibrarySession.Callback.super.onPlayerInteractionFinished(session, controllerInfo, playerCommands);
    }

    // Runs after onConnect has produced an accepted result. A listener therefore receives
    // onConnect and then onPostConnect for the same controller, in that order.
    @Override
    public void onPostConnect(@NonNull MediaSession session, @NonNull MediaSession.ControllerInfo controller) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onPostConnect(session, controller);
        }
        MediaLibraryService.MediaLibrarySession.Callback.super.onPostConnect(session, controller);
    }

    // The requested list, startIndex and startPositionMs are forwarded as received, for example
    // index 2 at 30000 ms. The default produces the MediaItemsWithStartPosition the player is
    // given.
    @SuppressLint("UnsafeOptInUsageError")
    @NonNull
    @Override
    public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(@NonNull MediaSession mediaSession,
                                                                                      @NonNull MediaSession.ControllerInfo controller,
                                                                                      @NonNull List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs);
    }

    // Overload that rates the item named by mediaId.
    @NonNull
    @Override
    public ListenableFuture<SessionResult> onSetRating(@NonNull MediaSession session,
                                                       @NonNull MediaSession.ControllerInfo controller,
                                                       @NonNull String mediaId, @NonNull Rating rating) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onSetRating(session, controller, mediaId, rating);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onSetRating(session, controller, mediaId, rating);
    }

    // Overload without a media id, used for rating the current item. It is forwarded through the
    // listener's matching three-argument overload.
    @NonNull
    @Override
    public ListenableFuture<SessionResult> onSetRating(@NonNull MediaSession session,
                                                       @NonNull MediaSession.ControllerInfo controller, @NonNull Rating rating) {
        if (mediaSessionBuilder.listener != null) {
            mediaSessionBuilder.listener.onSetRating(session, controller, rating);
        }
        return MediaLibraryService.MediaLibrarySession.Callback.super.onSetRating(session, controller, rating);
    }

}
