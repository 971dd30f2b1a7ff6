package com.branovex.sdk.downloader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * Provides notifications for the offline downloader.
 */
public abstract class DownloadNotificationProvider {

    private final int notificationId;

    public DownloadNotificationProvider(int notificationId) {
        if (notificationId <= 0) {
            throw new IllegalArgumentException("Notification id must be greater than 0.");
        }
        this.notificationId = notificationId;
    }

    /**
     * Gets the notification ID for the notification that you provide
     * @return unique id for this notification
     */
    public final int getNotificationId() {
        return notificationId;
    }

    /**
     * Provide the updated notification
     * @param binder binder storage and methods for tracking downloads
     * @param context the context
     * @return the actual notification
     */
    @NonNull
    public abstract Notification getNotification(@NonNull DownloadServiceBinder binder, @NonNull Context context);

    /**
     * Called when new events from download services arrive.
     * @param binder binder storage and methods for tracking downloads
     * @param intent broadcast receiver intent which has been send to the service
     * @return true if a new notification should be linked to this service by updating the existing
     * or showing a new one.
     */
    public boolean onDownloadEvent(@NonNull DownloadServiceBinder binder, @NonNull Intent intent) {
        // Do nothing
        return true;
    }

    /**
     * Tells whether the notification should be kept
     * @param binder binder storage and methods for tracking downloads
     * @return true to keep the notification
     */
    public boolean shouldKeepNotification(@NonNull DownloadServiceBinder binder) {
        // Do nothing
        return true;
    }
}
