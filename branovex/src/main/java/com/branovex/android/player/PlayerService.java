/*
 * Keeps a PlayerController alive in a foreground service while no view owns it. A bound client
 * calls Binder.releaseToBackground to hand over the view's controller, which marks it
 * backgrounded, starts the service and shows the notification. Binder.init later gives the
 * controller back to a view and stops the service. killBackgroundPlayer, or a notification intent
 * the handler accepts, destroys the controller instead. The controller and handler are plain
 * fields shared by these paths, with no locking.
 */
package com.branovex.android.player;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

/**
 * This keeps the background player alive.
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";

    /**
     * Non-null only from background() until init hands the controller back or dispose destroys it.
     */
    private PlayerController backgroundedController;
    @Nullable
    private NotificationHandler notificationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Created PlayerService [" + hashCode() + "]");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroyed PlayerService [" + hashCode() + "]");
        // Removes the foreground notification on every destroy.
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding to player service");
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the handler claims the intent, the player is destroyed and the notification
        // removed.
        if (notificationHandler != null && notificationHandler.onIntent(intent)) {
            dispose(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void background(PlayerController controller, int notificationId, Notification notification, @Nullable NotificationHandler handler) {
        if (backgroundedController != null && backgroundedController != controller) {
            backgroundedController.destroy();
        }
        backgroundedController = controller;
        if (this.notificationHandler != null && this.notificationHandler != handler) {
            this.notificationHandler.release();
        }
        this.notificationHandler = handler;
        backgroundedController.setBackgrounded(true);
        final Intent serviceIntent = new Intent(getApplicationContext(), PlayerService.class);
        // Starting the service, not just binding to it, keeps it running after clients unbind;
        // startForeground then shows the notification.
        startService(serviceIntent);
        startForeground(notificationId, notification);
    }

    private void dispose(boolean removeNotification) {
        if (backgroundedController != null) {
            // The controller is destroyed here and the reference cleared, so a second dispose does
            // nothing to it.
            backgroundedController.destroy();
            backgroundedController = null;
        }
        if (notificationHandler != null) {
            notificationHandler.release();
            notificationHandler = null;
        }
        // With removeNotification false, the notification stays visible after foreground mode
        // ends.
        this.stopForeground(removeNotification);
        this.stopSelf();
    }

    public interface NotificationHandler {
        boolean onIntent(@NonNull Intent incoming);

        void release();
    }

    public class Binder extends android.os.Binder {

        public boolean init(@NonNull IPlayerView playerView) {
            // Reports whether a backgrounded controller was reattached to the view.
            boolean hasController = backgroundedController != null;
            if (backgroundedController != null) {
                Log.i(TAG, "Reconnecting to background player");
                playerView.setPlayerController(backgroundedController);
                backgroundedController.setBackgrounded(false);
                // Clearing the field moves ownership back to the view, so a later dispose cannot
                // destroy this controller.
                backgroundedController = null;
            }

            if (notificationHandler != null) {
                // The handler is released even when there is no controller to reattach.
                notificationHandler.release();
                notificationHandler = null;
            }

            // The service leaves the foreground and stops whether or not a controller was found.
            stopForeground(true);
            stopSelf();
            return hasController;
        }

        public void release(@NonNull IPlayerView playerView, boolean needToReleaseAssociatedPlayer) {
            if (needToReleaseAssociatedPlayer) {
                playerView.getLifecycleDelegate().releasePlayer(false);
            }
            playerView.setPlayerController(null);
        }

        public void releaseToBackground(@NonNull IPlayerView playerView, int foregroundServiceNotificationId, @NonNull Notification notification, boolean needToReleaseAssociatedPlayer) {
            // Passing no handler means notification intents never dispose this player.
            releaseToBackground(playerView, foregroundServiceNotificationId, notification, needToReleaseAssociatedPlayer, null);
        }

        public void releaseToBackground(@NonNull IPlayerView playerView, int foregroundServiceNotificationId, @NonNull Notification notification, boolean needToReleaseAssociatedPlayer, @Nullable NotificationHandler notificationHandler) {
            // The controller is taken before the view releases and detaches it, because afterwards
            // the view no longer returns it.
            background(playerView.getPlayerController(), foregroundServiceNotificationId, notification, notificationHandler);
            if (needToReleaseAssociatedPlayer) {
                playerView.getLifecycleDelegate().releasePlayer(true);
            }
            playerView.setPlayerController(null);
        }

        public void killBackgroundPlayer(boolean stopForegroundNotification) {
            // The flag decides whether the notification is removed or left visible.
            dispose(stopForegroundNotification);
        }
    }
}
