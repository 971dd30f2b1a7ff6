/*
 * Turns downloader events into local broadcast Intents. Callers use the package-private fire*
 * methods, which pack a download id, an exception or a flag into a Message and post it to a
 * Handler bound to the Looper given at construction. handleMessage then runs on that Looper's
 * thread, maps each message code to an ACTION_* Intent in INTENT_DOWNLOAD_CATEGORY and sends it
 * through LocalBroadcastManager with the PlayerSDK context. Error messages are classified by
 * walking the exception's cause chain, and storage messages are filtered through a three-state
 * flag so repeated reports of an unchanged state are dropped.
 */
package com.branovex.sdk.downloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.media3.datasource.DataSpec;
import com.branovex.media3.datasource.HttpDataSource;

import java.net.SocketException;

/**
 * Broadcasts download events as local Intents.
 */
public class MessageHandler implements Handler.Callback {

    /**
     * Values carried in INTENT_DOWNLOAD_ERROR_TYPE; UNKNOWN is written first and stays only if
     * nothing in the cause chain matches.
     */
    public static final int ERROR_TYPE_UNKNOWN_ERROR = 0;
    public static final int ERROR_TYPE_HTTP_ERROR = 1;
    public static final int ERROR_TYPE_CONNECTION_ERROR = 2;

    /**
     * Intent[Category]: The category for all Intent related to the downloads.
     */
    public static final String INTENT_DOWNLOAD_CATEGORY = "com.branovex.intent.downloads";

    /**
     * Intent[String]: The download id for a specific Intent
     */
    public static final String INTENT_DOWNLOAD_ID = "com.branovex.intent.download_id";


    /**
     * Intent[String]: The download error message.
     */
    public static final String INTENT_DOWNLOAD_ERROR = "com.branovex.intent.error";

    /**
     * Intent[int]: The download error type, one of ERROR_TYPE_*
     */
    public static final String INTENT_DOWNLOAD_ERROR_TYPE = "com.branovex.intent.error.type";

    /**
     * Intent[int]: The http status code of an http error, or -1 if it is not known
     */
    public static final String INTENT_DOWNLOAD_ERROR_HTTP_STATUS = "com.branovex.intent.error.http_status";

    /**
     * Intent[String]: The http url which caused the error, if known
     */
    public static final String INTENT_DOWNLOAD_ERROR_HTTP_URL = "com.branovex.intent.error.http_url";

    /**
     * This Intent will be fired when a Download was stopped.
     */
    public static final String ACTION_DOWNLOAD_STOPPED = "com.branovex.downloads.action.stopped";

    /**
     * This Intent will be fired when a Download was created.
     */
    public static final String ACTION_DOWNLOAD_CREATED = "com.branovex.downloads.action.created";

    /**
     * This Intent will be fired when a Download was started.
     */
    public static final String ACTION_DOWNLOAD_STARTED = "com.branovex.downloads.action.started";

    /**
     * This Intent will be fired when a download was deleted.
     */
    public static final String ACTION_DOWNLOAD_DELETED = "com.branovex.downloads.action.deleted";


    /**
     * This Intent will be fired when a Download was completed.
     */
    public static final String ACTION_DOWNLOAD_COMPLETED = "com.branovex.downloads.action.completed";

    /**
     * This Intent will be fired when there are no more pending downloads remaining.
     */
    public static final String ACTION_DOWNLOAD_NO_PENDING = "com.branovex.downloads.action.no.pending";


    /**
     * This Intent will be fired when a Download error occurred.
     */
    public static final String ACTION_DOWNLOAD_ERROR = "com.branovex.downloads.action.error";

    /**
     * This Intent will be fired when the device storage gets low.
     */
    public static final String ACTION_DOWNLOAD_STORAGE_LOW = "com.branovex.downloads.action.storage_low";

    /**
     * This Intent will be fired when the device storage has recovered.
     */
    public static final String ACTION_DOWNLOAD_STORAGE_OK = "com.branovex.downloads.action.storage_ok";

    /**
     * This Intent will be fired when download progress is reported.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.branovex.downloads.action.progress";

    /**
     * Internal Message.what codes: each fire* method sets one and handleMessage switches on it, so
     * the values must stay distinct; they never appear in the Intents themselves.
     */
    private static final int MSG_DOWNLOAD_STOPPED = 0;
    private static final int MSG_DOWNLOAD_COMPLETED = 1;
    private static final int MSG_DOWNLOAD_COMPLETED_ALL = 2;
    private static final int MSG_DOWNLOAD_DELETED = 3;
    private static final int MSG_DOWNLOAD_CREATED = 4;
    private static final int MSG_DOWNLOAD_STARTED = 5;
    private static final int MSG_DOWNLOAD_ERROR = 6;
    private static final int MSG_STORAGE_LOW = 7;
    private static final int MSG_STORAGE_OK = 8;
    private static final int MSG_PROGRESS = 9;

    /**
     * Every fire* call posts through this handler, so callers may be on any thread while
     * broadcasts go out on the looper thread in posting order.
     */
    private Handler handler;
    /**
     * Null means no storage state has been reported yet, so the first LOW or OK always broadcasts;
     * it is read and written only inside handleMessage, so only on the looper thread.
     */
    private Boolean storageLow = null;

    MessageHandler(Looper looper) {
        // Passing this as the callback routes every message posted here to handleMessage.
        this.handler = new Handler(looper, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each known code returns true; an unknown code falls through to false, letting the
        // Handler try its own handleMessage.
        switch(msg.what) {
            case MSG_DOWNLOAD_STOPPED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_STOPPED, msg));
                return true;
            }
            case MSG_DOWNLOAD_COMPLETED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_COMPLETED, msg));
                return true;
            }
            case MSG_DOWNLOAD_COMPLETED_ALL: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_NO_PENDING, msg));
                return true;
            }
            case MSG_DOWNLOAD_DELETED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_DELETED, msg));
                return true;
            }
            case MSG_DOWNLOAD_CREATED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_CREATED, msg));
                return true;
            }
            case MSG_DOWNLOAD_STARTED: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_STARTED, msg));
                return true;
            }
            case MSG_DOWNLOAD_ERROR: {
                // obj is the two-element array built by fireDownloadError, with the id at index 0
                // and the exception at index 1.
                String downloadId = (String) ((Object [])(msg.obj))[0];
                Exception exception = (Exception) ((Object [])(msg.obj))[1];
                Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
                intent.addCategory(INTENT_DOWNLOAD_CATEGORY);
                intent.putExtra(INTENT_DOWNLOAD_ID, downloadId);
                intent.putExtra(INTENT_DOWNLOAD_ERROR, exception.getMessage());
                intent.putExtra(INTENT_DOWNLOAD_ERROR_TYPE, ERROR_TYPE_UNKNOWN_ERROR);
                // Walks from the exception to its root cause; the loop ends at the first
                // InvalidResponseCodeException or SocketException, and a later match overwrites
                // extras set earlier. Example: a wrapper caused by an HttpDataSourceException of
                // TYPE_OPEN caused by a SocketException first gets CONNECTION, status -1 and the
                // url, then the SocketException sets CONNECTION again and stops.
                Throwable e = exception;
                while (e != null) {
                    if (e instanceof HttpDataSource.HttpDataSourceException) {
                        HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) e;
                        intent.putExtra(INTENT_DOWNLOAD_ERROR_TYPE, ERROR_TYPE_HTTP_ERROR);
                        // An open failure is reported as a connection error, overriding the HTTP
                        // type just written.
                        if (httpDataSourceException.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN) {
                            intent.putExtra(INTENT_DOWNLOAD_ERROR_TYPE, ERROR_TYPE_CONNECTION_ERROR);
                        }
                        // -1 marks the status as unknown; it is replaced if this exception or a
                        // deeper cause is an InvalidResponseCodeException.
                        intent.putExtra(INTENT_DOWNLOAD_ERROR_HTTP_STATUS, -1);
                        DataSpec dataSpec = httpDataSourceException.dataSpec;
                        // The url is logged to Crashlog only when known; otherwise the extra is
                        // the literal "Unknown".
                        if (dataSpec != null && dataSpec.uri != null) {
                            String url = dataSpec.uri.toString();
                            intent.putExtra(INTENT_DOWNLOAD_ERROR_HTTP_URL, url);
                            Crashlog.log("CL-Downloader-Plugin-Error", "Download error for " + url);
                        } else {
                            intent.putExtra(INTENT_DOWNLOAD_ERROR_HTTP_URL, "Unknown");
                        }
                    }
                    // If one exception passes both this check and the one above, this block runs
                    // second and replaces the -1 status with the real code.
                    if (e instanceof  HttpDataSource.InvalidResponseCodeException) {
                        int code = ((HttpDataSource.InvalidResponseCodeException)e).responseCode;
                        intent.putExtra(INTENT_DOWNLOAD_ERROR_TYPE, ERROR_TYPE_HTTP_ERROR);
                        intent.putExtra(INTENT_DOWNLOAD_ERROR_HTTP_STATUS, code);
                        Crashlog.log("CL-Downloader-Plugin-Error", "Download error response code " + code);
                        // The response code ends the search, so deeper causes are not examined.
                        break;
                    }
                    // A SocketException anywhere in the chain marks a connection error and ends
                    // the search.
                    if (e instanceof SocketException) {
                        intent.putExtra(INTENT_DOWNLOAD_ERROR_TYPE, ERROR_TYPE_CONNECTION_ERROR);
                        Crashlog.log("CL-Downloader-Plugin-Error", "Download error: Connection error");
                        break;
                    }
                    // When the chain runs out without a stop, the type is whatever the last
                    // HttpDataSourceException set, or still UNKNOWN.
                    e = e.getCause();
                }
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(intent);
                return true;
            }
            case MSG_STORAGE_LOW: {
                // fireStorageLow encodes the critical flag as arg1 1 or 0.
                boolean isCritical = msg.arg1 != 0;
                // Broadcasts when the state is unknown or was OK, and also when critical even if
                // already low. Sequence low(false), low(false), low(true), ok, ok broadcasts,
                // drops, broadcasts, broadcasts, drops.
                if (storageLow == null || !storageLow || isCritical) {
                    // obj is null here, so the Intent has no download id; the critical flag is not
                    // put into the Intent.
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_STORAGE_LOW, msg));
                    storageLow = true;
                }
                return true;
            }
            case MSG_STORAGE_OK: {
                // OK is broadcast only on a change from low or from the unknown start.
                if (storageLow == null || storageLow) {
                    LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_STORAGE_OK, msg));
                    storageLow = false;
                }
                return true;
            }
            case MSG_PROGRESS: {
                LocalBroadcastManager.getInstance(PlayerSDK.getContext()).sendBroadcast(createActionIntent(ACTION_DOWNLOAD_PROGRESS, msg));
                return true;
            }
        }
        return false;
    }

    @NonNull
    private Intent createActionIntent(String action, Message msg) {
        Intent intent = new Intent(action);
        intent.addCategory(INTENT_DOWNLOAD_CATEGORY);
        // Messages with no id (no-pending, storage) leave INTENT_DOWNLOAD_ID out entirely.
        if (msg.obj != null) {
            intent.putExtra(INTENT_DOWNLOAD_ID, (String) msg.obj);
        }
        return intent;
    }

    void fireDownloadStopped(@NonNull String downloadId) {
        // obtainMessage takes a pooled Message already targeted at the handler, and sendToTarget
        // queues it and returns at once, so the broadcast happens later on the looper thread.
        Message message = handler.obtainMessage(MSG_DOWNLOAD_STOPPED);
        message.obj = downloadId;
        message.sendToTarget();
    }


    void fireDownloadCompleted(@NonNull String downloadId) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_COMPLETED);
        message.obj = downloadId;
        message.sendToTarget();
    }

    /**
     * No id is attached, so ACTION_DOWNLOAD_NO_PENDING carries only its action and category.
     */
    void fireDownloadCompletedAll() {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_COMPLETED_ALL);
        message.sendToTarget();
    }


    void fireDownloadDeleted(@NonNull String downloadId) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_DELETED);
        message.obj = downloadId;
        message.sendToTarget();
    }


    void fireDownloadCreated(@NonNull String downloadId) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_CREATED);
        message.obj = downloadId;
        message.sendToTarget();
    }

    void fireDownloadStarted(@NonNull String downloadId) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_STARTED);
        message.obj = downloadId;
        message.sendToTarget();
    }


    void fireDownloadError(@NonNull String downloadId, Exception e) {
        Message message = handler.obtainMessage(MSG_DOWNLOAD_ERROR);
        // Message has a single obj slot, so id and exception travel as an array whose order must
        // match the index reads in handleMessage.
        message.obj = new Object[] {downloadId, e};
        message.sendToTarget();
    }

    void fireStorageLow(boolean isCritical) {
        Message message = handler.obtainMessage(MSG_STORAGE_LOW);
        // Message carries ints, so the boolean is stored as 1 or 0 in arg1.
        message.arg1 = isCritical ? 1 : 0;
        message.sendToTarget();
    }


    /**
     * No payload; handleMessage decides from storageLow whether this changes anything.
     */
    void fireStorageOk() {
        Message message = handler.obtainMessage(MSG_STORAGE_OK);
        message.sendToTarget();
    }


    /**
     * Only the id is sent; the progress Intent carries no amount, so receivers must query the
     * progress themselves.
     */
    void fireProgress(@NonNull String downloadId) {
        Message message = handler.obtainMessage(MSG_PROGRESS);
        message.obj = downloadId;
        message.sendToTarget();
    }

}
