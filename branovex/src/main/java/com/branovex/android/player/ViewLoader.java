/*
 * Sends one registration request per playback view on a single background thread, and shuts the
 * player down when the back-end rejects the licence. register runs the LoadRunnable constructor on
 * the caller's thread. That constructor copies the user, asset, session, DRM and playlist details
 * from the controller and PlayerConfig, and the runnable is then queued. run sends a GET that
 * carries all its details as request headers, reads the status code and turns 403, 404 and 412
 * into fatal errors. Errors are posted to the player's looper through a Handler, so
 * onFatalPlayerException and destroy run on the player thread. A licence whose payload has a true
 * ilv field skips the status mapping.
 */
package com.branovex.android.player;

import android.content.ContentResolver;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.LicenseLoader;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.DrmTodayConfiguration;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registers a playback view with the registration back-end
 */
public final class ViewLoader {

    private static final String TAG = "ViewLoader";

    /**
     * Private constructor; the class offers only static members.
     */
    private ViewLoader() {
    }

    /**
     * Single-worker pool with zero core threads. Registrations run one at a time in submission
     * order, the unbounded queue never rejects work, and the lone thread ends after 60 idle
     * seconds.
     */
    private final static ExecutorService registerExecutorService = new ThreadPoolExecutor(0, 1,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Returns at once. The runnable's constructor runs here on the caller's thread, so isLive and
     * the player looper are read at call time, while the network work happens later on the
     * executor.
     */
    static void register(@NonNull PlayerController controller,
                         @NonNull PlayerConfig playerConfig,
                         int playlistType) {
        registerExecutorService.submit(new LoadRunnable(controller, playerConfig, playlistType));
    }

    /**
     * Holds a fixed snapshot of everything the request needs, so the background thread never reads
     * PlayerConfig again; controller and playerHandler are used only to report failures back.
     */
    private static final class LoadRunnable implements Runnable {
        /**
         * Empty rather than null when no configuration supplies a value, because it is always sent
         * as a header value.
         */
        @NonNull
        final private String userId;
        /**
         * Empty unless the DRM configuration is a DrmTodayConfiguration, in which case its value
         * is copied as is.
         */
        @Nullable
        final private String assetId;
        @Nullable
        final private String sessionId;
        final private boolean live;
        final private int contentType;
        final private @Nullable
        DrmConfiguration drmConfiguration;
        /**
         * Bound to the controller's player looper, so posted errors are handled on that thread.
         */
        final private @NonNull
        Handler playerHandler;
        final private @NonNull
        PlayerController controller;
        /**
         * One of the PLAYLIST_TYPE_* constants; any other value is sent as an empty header.
         */
        final private @PlaylistType
        int playlistType;

        private LoadRunnable(@NonNull PlayerController controller,
                             @NonNull PlayerConfig playerConfig,
                             @PlaylistType int playlistType) {

            final DrmConfiguration cfg = playerConfig.drmConfiguration;
            // Defaults are empty strings so the identity headers are set even without DRM-specific
            // identifiers.
            String userId = "";
            String assetId = "";
            String sessionId = "";

            // Only a DrmTodayConfiguration carries user, asset and session IDs; other DRM
            // configurations leave all three empty.
            if (cfg instanceof DrmTodayConfiguration) {
                final DrmTodayConfiguration drmTodayCfg = (DrmTodayConfiguration) cfg;
                userId = drmTodayCfg.userId;
                assetId = drmTodayCfg.assetId;
                sessionId = drmTodayCfg.sessionId;
            }

            // A non-empty PlayerConfig userID wins over the DRM one, and null or "" keeps the DRM
            // value; e.g. a DRM userId of "a" and a userID of "b" sends "b".
            if (playerConfig.userID != null && playerConfig.userID.length() > 0) {
                userId = playerConfig.userID;
            }

            this.userId = userId;
            this.assetId = assetId;
            this.sessionId = sessionId;
            this.live = controller.isLive();
            this.contentType = playerConfig.contentType;
            this.controller = controller;
            // The Handler is created here, on the calling thread, so the looper is fixed before
            // the runnable reaches the executor.
            this.playerHandler = new Handler(controller.getPlayerLooper());
            this.drmConfiguration = cfg;
            this.playlistType = playlistType;
        }

        @Override
        public void run() {
            // Without a licence loader no key can be sent, so the player is failed with exception
            // type 23 and no request is made.
            final LicenseLoader licenseLoader = PlayerSDK.licenseLoader;
            String message = null;
            if (licenseLoader == null) {
                message = "Unable to access License Loader (PlayerSDK.licenseLoader is null)";
                postErrorAndDestroy(23, message);
                return;
            }
            // Starts as an empty array so later uses always have a non-null array.
            byte[] licenseBytes = new byte[0];
            try {
                licenseBytes = licenseLoader.getLicenseData();
            } catch (final Exception e) {
                Log.e(TAG, "Failed to load license data: " + e.getMessage(), e);
                message = "Failed to load license data: " + e.getMessage();
                postErrorAndDestroy(23, message);
            }
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            String responseMessage = null;

            // Zero means no response code has been read yet.
            int statusCode = 0;
            try {
                // The resolver is needed only for the device ID lookup; without it registration is
                // skipped silently and no error is posted.
                final ContentResolver contentResolver = controller.getContext().getContentResolver();
                if ( contentResolver == null ) {
                    Log.w(TAG, "Skipping registration, no content resolver");
                    return;
                }

                // TreeSet keeps the IDs sorted and de-duplicated, so the header order is stable;
                // e.g. "Foo Bar" and "foo_bar" both end up as one "foo_bar" entry.
                final Set<String> plugins = new TreeSet<>();
                for (Plugin plugin : PlayerSDK.getPlugins()) {
                    if (plugin.getId() != null) {
                        plugins.add(plugin.getId().replaceAll(" ", "_").toLowerCase());
                    }
                }

                // Filter: only show subtitle-native-cl in View Panel and not subtitles-native as well
                if (plugins.contains("subtitles-native-cl")) {
                    plugins.remove("subtitles-native");
                }

                // Joined with single spaces; e.g. the set {"a", "b"} gives "a b".
                final String pluginString = StringUtils.join(plugins, " ");
                // The stats tag is replaced only when the current one is negative; the thread ID
                // becomes the tag, so this socket traffic is attributed in TrafficStats.
                if ( TrafficStats.getThreadStatsTag() < 0 ) {
                    final long id = Thread.currentThread().getId();
                    // The long ID is cast to int only when it is below Integer.MAX_VALUE, so the
                    // cast never truncates.
                    if ( id < Integer.MAX_VALUE ) {
                        final int threadId = (int) id;
                        TrafficStats.setThreadStatsTag(threadId);
                    }
                }

                final String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);

                final URL url = new URL("https://downloads.vendor.example/r/register/");
                urlConnection = (HttpURLConnection) url.openConnection();
                // A 5 s connect timeout and a 20 s read timeout bound how long the single executor
                // thread blocks; later registrations wait behind it.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(20000);
                // All data goes in headers on a GET with no body. The licence bytes are turned
                // into the CL-KEY value with the platform default charset.
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("CL-KEY", new String(licenseBytes));
                urlConnection.setRequestProperty("CL-SDK-VERSION", PlayerSDK.getVersion());
                urlConnection.setRequestProperty("CL-USER-ID", userId);
                urlConnection.setRequestProperty("CL-ASSET-ID", assetId);
                urlConnection.setRequestProperty("CL-SESSION-ID", sessionId);
                urlConnection.setRequestProperty("CL-PLAYBACK-TYPE", live ? "live" : "vod");
                urlConnection.setRequestProperty("CL-CONTENT-TYPE", getContentType(contentType));
                urlConnection.setRequestProperty("CL-DEVICE-ID", androidId);
                urlConnection.setRequestProperty("CL-DEVICE-BRAND", Build.MANUFACTURER);
                urlConnection.setRequestProperty("CL-DEVICE-MODEL", Build.MODEL);
                urlConnection.setRequestProperty("CL-OS-FAMILY", "Android");
                urlConnection.setRequestProperty("CL-OS-VERSION", Integer.toString(Build.VERSION.SDK_INT));
                urlConnection.setRequestProperty("CL-PLUGINS", pluginString);
                urlConnection.setRequestProperty("CL-DRM", getDrmType(drmConfiguration));
                urlConnection.setRequestProperty("CL-DRM-CDM", getCdmType(drmConfiguration));
                urlConnection.setRequestProperty("CL-DRM-SEC-LEVEL", getDrmSecurityLevel(drmConfiguration));
                urlConnection.setRequestProperty("CL-DRM-OFFLINE", getDrmOfflineFlag(drmConfiguration));
                urlConnection.setRequestProperty("CL-DRM-IP", getLicenseHost(drmConfiguration));
                urlConnection.setRequestProperty("CL-PLAYLIST-TYPE", getPlaylistType(playlistType));

                // Additional information regarding companion SDK
                if (PlayerSDK.COMPANION_SDK_NAME != null) {
                    urlConnection.setRequestProperty("CL-COMPANION-SDK", PlayerSDK.COMPANION_SDK_NAME);
                }
                if (PlayerSDK.COMPANION_SDK_VERSION != null) {
                    urlConnection.setRequestProperty("CL-COMPANION-SDK-VERSION", PlayerSDK.COMPANION_SDK_VERSION);
                }

                urlConnection.connect();
                // getResponseCode performs the request. For codes of 400 and above the body is
                // read from the error stream, because getInputStream throws for them.
                statusCode = urlConnection.getResponseCode();
                if (statusCode >= 400) {
                    inputStream = urlConnection.getErrorStream();
                } else {
                    inputStream = urlConnection.getInputStream();
                }
                // The response body is used only in the 403 message below.
                responseMessage = IOUtils.toString(inputStream);
            } catch (final FileNotFoundException e) {
                if (statusCode == 0) {
                    statusCode = 404;
                }
            } catch (final Exception e) {
                Log.w(TAG, "Error while registering view: " + e.getMessage(), e);
                return;
            } finally {
                // Cleanup runs on every path, including the early return inside the try.
                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // getIlv catches all its errors and returns false, so a licence that does not have
            // three dot-separated parts goes through the status checks.
            final boolean isIlv = getIlv(licenseBytes);

            if (!isIlv) {
                final int exceptionType;
                // Only 403, 404 and 412 stop playback; every other code, including 200 and 5xx,
                // returns with no action. E.g. a 403 with body "x" gives type 23 and a message
                // ending in ": x".
                switch (statusCode) {
                    case 404:
                    case 403:
                        exceptionType = 23;
                        message = statusCode == 404 ? "branoVex Player License invalid!" : "branoVex Player License invalid: " + responseMessage;
                        break;
                    case 412:
                        exceptionType = 29;
                        message = "UserID is required for playback";
                        break;
                    default:
                        return;
                }

                postErrorAndDestroy(exceptionType, message);
            }
        }

        /**
         * The lambda runs on the player looper, where the exception callback comes first and
         * destroy second; the executor thread never calls these controller methods itself.
         */
        private void postErrorAndDestroy(final int exceptionType, final String message) {
            playerHandler.post(() -> {
                final BranovexPlayerException e = new BranovexPlayerException(
                        2, exceptionType,
                        null, null, message);
                controller.onFatalPlayerException(e);
                controller.destroy();
            });
        }

        /**
         * Maps the PlaylistType constants to header values; e.g. PLAYLIST_TYPE_MULTIPLAYER (2)
         * gives "multi", and unknown values give "".
         */
        private static String getPlaylistType(@PlaylistType int controllerType) {
            switch (controllerType) {
                case PLAYLIST_TYPE_NONE:
                    return "none";
                case PLAYLIST_TYPE_MULTIPLAYER:
                    return "multi";
                case PLAYLIST_TYPE_SINGLEPLAYER:
                    return "single";
            }
            return "";
        }

        /**
         * Reads the licence as UTF-8, requires exactly three dot-separated segments,
         * Base64-decodes the middle one as a JSON object and returns its boolean ilv field. Any
         * other shape, a missing field or a parse error yields false.
         */
        private static boolean getIlv(@NonNull byte[] licenseBytes) {
            boolean isIlv = false;
            try {
                final Charset Utf_8_Charset = Charset.forName("UTF-8");
                final String licenseString = new String(licenseBytes, Utf_8_Charset);
                String[] split = licenseString.split("\\.");
                if (split.length == 3) {
                    byte[] decoded = Base64.decode(split[1], 0);
                    final String jsonString = new String(decoded, Utf_8_Charset);
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("ilv")) {
                        isIlv = jsonObject.getBoolean("ilv");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading ILV : " + e.getMessage());
            }
            return isIlv;
        }

        private static @NonNull
        String getContentType(int contentType) {
            // Codes 0 to 3 map to short format names; any other value gives an empty header.
            switch (contentType) {
                case 0:
                    return "dash";
                case 1:
                    return "hls";
                case 2:
                    return "ss";
                case 3:
                    return "mp4";
                default:
                    return "";
            }
        }

        /**
         * Returns "no" without a configuration. Otherwise it returns "drmtoday" for a
         * DrmTodayConfiguration or a CDM string of "oma", and "custom" for anything else.
         */
        private static @NonNull
        String getDrmType(final @Nullable DrmConfiguration config) {
            if (config != null) {
                final String cdmType = getCdmType(config);
                if (config instanceof DrmTodayConfiguration
                        || cdmType.equals("oma")) {
                    return "drmtoday";
                } else {
                    return "custom";
                }
            } else {
                return "no";
            }
        }

        /**
         * Picks the best DRM among the configuration's resolved ones with DrmUtils.selectBestDrm
         * and shortens Widevine to "wv" and Playready to "pr"; other systems and a null
         * configuration give "".
         */
        private static @NonNull
        String getCdmType(final @Nullable DrmConfiguration config) {
            if (config != null) {
                switch (DrmUtils.selectBestDrm(config.resolvedDrm())) {
                    case Widevine:
                        return "wv";
                    case Playready:
                        return "pr";
                    default:
                        return "";
                }
            } else {
                return "";
            }
        }

        /**
         * SECURE_MEDIA_PATH maps to L1, ROOT_OF_TRUST to L2 and SOFTWARE to L3; any other level or
         * a missing configuration gives "".
         */
        private static @NonNull
        String getDrmSecurityLevel(final @Nullable DrmConfiguration config) {
            if (config != null) {
                switch (config.getSecurityLevel()) {
                    case ROOT_OF_TRUST:
                        return "L2";
                    case SECURE_MEDIA_PATH:
                        return "L1";
                    case SOFTWARE:
                        return "L3";
                }
            }

            return "";
        }

        /**
         * Returns "true" only when the configuration has an offlineId and the player's key store
         * holds an entry for it, so the stored keys, not the ID alone, decide the flag.
         */
        private @NonNull
        String getDrmOfflineFlag(final @Nullable DrmConfiguration config) {
            String offlineFlag = "false";
            if (config != null && config.offlineId != null) {
                if (PlayerController.getKeyStore() != null
                        && PlayerController.getKeyStore().get(config.offlineId) != null) {
                    offlineFlag = "true";
                }
            }
            return offlineFlag;
        }

        /**
         * Sends the configured licence URL unchanged, or an empty string when there is no
         * configuration or no URL.
         */
        private @NonNull
        String getLicenseHost(final @Nullable DrmConfiguration config) {
            return (config != null && config.url != null) ? config.url : "";
        }
    }

    /**
     * Source-only marker for int parameters that must hold a PLAYLIST_TYPE_* value; it adds no
     * check at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlaylistType {
    }

    /**
     * Values start at 1 and are matched by getPlaylistType.
     */
    public final static int PLAYLIST_TYPE_NONE = 1;
    public final static int PLAYLIST_TYPE_MULTIPLAYER = 2;
    public final static int PLAYLIST_TYPE_SINGLEPLAYER = 3;
}
