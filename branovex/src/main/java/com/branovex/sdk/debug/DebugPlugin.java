/*
 * Holds the debug switches for the player SDK and applies them when the plugin is registered. A
 * Builder collects the flags and limits, and get() copies them into a DebugPlugin. register() adds
 * a controller plugin that receives this instance, adds the overlay plugins if enabled, logs the
 * supported DRM systems, and pushes the HLS and audio PTS flags into DebugLogConfig. The rate
 * limiter and frame metadata setters swap the global PlayerSDK.HTTP_DATASOURCE_BUILDER and
 * PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY statics. They keep the previous value so that turning the
 * feature off can put it back.
 */
package com.branovex.sdk.debug;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.drm.Drm;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;
import com.branovex.media3.common.util.UnstableApi;
import com.branovex.media3.exoplayer.mediacodec.MediaCodecAdapter;
import com.branovex.media3.exoplayer.util.DebugLogConfig;
import com.branovex.utils.Codecs;
import com.branovex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plugin whose flags are shared with DebugPlayerControllerPlugin, because register() passes this
 * instance to it. Most flags are plain fields, so a setter call after registration is visible to
 * anything that reads them later.
 */
@OptIn(markerClass = UnstableApi.class)
public class DebugPlugin extends Plugin  {
    /**
     * Package-visible so other classes in this package can log under the same tag; logBundleData
     * also uses it.
     */
    static final String TAG = "DebugPlugin";

    /**
     * Where the overlay is placed; the chosen value is handed to DebugOverlayControllerPlugin
     * once, in register().
     */
    public enum DebugOverlayPosition {
        Fullscreen,
        LeftTop,
        RightTop,
        LeftBottom,
        RightBottom
    }

    /**
     * Use this id to define where the debug overlay should be placed
     * For example:
     * &lt;FrameLayout
     * android:id="@+id/presto_debug_overlay_view"
     * android:layout_width="match_parent"
     * android:layout_height="match_parent"/&gt;
     */
    @IdRes
    public final static int DEBUG_OVERLAY_ID = R.id.presto_debug_overlay_view;

    /**
     * The log flags start as copies of the Builder values and may then be changed through the
     * setters below.
     */
    private boolean logOpenBundle;
    private boolean logDownloadStarted;
    private boolean logDownloadCompleted;
    private boolean logDownloadCanceled;
    private boolean logDownloadUpstreamDiscarded;
    private boolean logDownloadError;
    private boolean logVideoRendererEvents;
    private boolean logAudioRendererEvents;
    private boolean logDecoderCounters;
    /**
     * Changing this through setRateLimiterEnabled also rewires PlayerSDK.HTTP_DATASOURCE_BUILDER;
     * register() re-applies the built value through that setter.
     */
    private boolean rateLimiterEnabled;
    private boolean logVideoFrameMetadata;
    private boolean logTransferInfo;
    private boolean logPeriodInfo;
    private boolean logSupportedDrm;
    private boolean logLoadControl;
    private boolean logTimingDebugInfo;
    private boolean logHlsTagParsing;
    private boolean logAudioPtsParsing;

    /**
     * Final and read only in register(), so whether the overlay plugins are added is fixed when
     * the Builder is built.
     */
    public final boolean enableDebugOverlay;
    @Nullable
    private RateLimitingHttpDataSourceBuilder rateLimiter;

    /**
     * Assigned by reference from the Builder, so later logRequestType or logResponseType calls on
     * the same Builder also change these lists.
     */
    public final List<Integer> logRequestTypes;
    public final List<Integer> logResponseTypes;
    /**
     * Read only in register(); a later setDebugOverlayPosition call is not passed on by this class
     * to an overlay controller that already exists.
     */
    private DebugOverlayPosition debugOverlayPosition;

    /**
     * Starting limit, in bits per second per the Builder docs, used each time
     * setRateLimiterEnabled(true) creates a new limiter.
     */
    public final long initialRateLimitBps;
    /**
     * Stored from Builder.logVideoFrameMetadata; these thresholds are not read anywhere in this
     * class.
     */
    public final long logAVSyncThresholdUs;
    public final long logMeanAndDeviationPeriodUs;
    @Nullable
    private DebugMediaCodecAdapterFactory videoCodecAdapterFactory;
    @Nullable
    private MediaCodecAdapter.Factory restoreVideoCodecAdapterFactory;

    /**
     * Private, so instances only come from Builder.get(); every field is copied, but the two type
     * lists are shared with the Builder.
     */
    private DebugPlugin(Builder builder) {
        logOpenBundle = builder.logOpenBundle;
        logDownloadStarted = builder.logDownloadStarted;
        logDownloadCompleted = builder.logDownloadCompleted;
        logDownloadCanceled = builder.logDownloadCanceled;
        logDownloadUpstreamDiscarded = builder.logDownloadUpstreamDiscarded;
        enableDebugOverlay = builder.enableDebugOverlay;
        logDownloadError = builder.logDownloadError;
        logRequestTypes = builder.logRequestTypes;
        logResponseTypes = builder.logResponseTypes;
        debugOverlayPosition = builder.debugOverlayPosition;
        logVideoRendererEvents = builder.logVideoRendererEvents;
        logAudioRendererEvents = builder.logAudioRendererEvents;
        logDecoderCounters = builder.logDecoderCounters;
        rateLimiterEnabled = builder.rateLimiterEnabled;
        logVideoFrameMetadata = builder.logVideoFrameMetadata;
        logTransferInfo = builder.logTransferInfo;
        logPeriodInfo = builder.logPeriodInfo;
        initialRateLimitBps = builder.initialLimitBps;
        logAVSyncThresholdUs = builder.logAVSyncThresholdUs;
        logMeanAndDeviationPeriodUs = builder.logMeanAndDeviationPeriodUs;
        logSupportedDrm = builder.logSupportedDrm;
        logLoadControl = builder.logLoadControl;
        logTimingDebugInfo = builder.logTimingDebugInfo;
        logHlsTagParsing= builder.logHlsTagParsing;
        logAudioPtsParsing=builder.logAudioPtsParsing;
    }

    /**
     * @return Returns whether the debugger is logging open bundle calls.
     */
    public boolean getLogOpenBundle() {
        return logOpenBundle;
    }

    /**
     * Sets whether the debugger should log open bundle calls.
     *
     * @param logOpenBundle true to enable or false to disable it.
     */
    public void setLogOpenBundle(boolean logOpenBundle) {
        // Plain field store with no global side effects, unlike the rate limiter and frame
        // metadata setters.
        this.logOpenBundle = logOpenBundle;
    }

    /**
     * @return Returns whether the debugger is logging download start call backs.
     */
    public boolean getLogDownloadStarted() {
        return logDownloadStarted;
    }

    /**
     * Sets whether the debugger should log download started messages.
     *
     * @param logDownloadStarted true to enable or false to disable it.
     */
    public void setLogDownloadStarted(boolean logDownloadStarted) {
        this.logDownloadStarted = logDownloadStarted;
    }

    /**
     * @return Returns whether the debugger is logging download completed call backs.
     */
    public boolean getLogDownloadCompleted() {
        return logDownloadCompleted;
    }

    /**
     * Sets whether the debugger should log download complete messages.
     *
     * @param logDownloadCompleted true to enable or false to disable it.
     */
    public void setLogDownloadCompleted(boolean logDownloadCompleted) {
        this.logDownloadCompleted = logDownloadCompleted;
    }

    /**
     * @return Returns whether the debugger is logging download canceled call backs.
     */
    public boolean getLogDownloadCanceled() {
        return logDownloadCanceled;
    }

    /**
     * Sets whether the debugger should log download canceled messages.
     *
     * @param logDownloadCanceled true to enable or false to disable it.
     */
    public void setLogDownloadCanceled(boolean logDownloadCanceled) {
        this.logDownloadCanceled = logDownloadCanceled;
    }

    /**
     * @return Returns whether the debugger is logging download upstream discarded call backs.
     */
    public boolean getLogDownloadUpstreamDiscarded() {
        return logDownloadUpstreamDiscarded;
    }

    /**
     * Sets whether the debugger should log download upstream discarded messages.
     *
     * @param logDownloadUpstreamDiscarded true to enable or false to disable it.
     */
    public void setLogDownloadUpstreamDiscarded(boolean logDownloadUpstreamDiscarded) {
        this.logDownloadUpstreamDiscarded = logDownloadUpstreamDiscarded;
    }

    /**
     * @return Returns whether the debugger is logging download error call backs.
     */
    public boolean getLogDownloadError() {
        return logDownloadError;
    }

    /**
     * Sets whether the debugger should log download error messages.
     *
     * @param logDownloadError true to enable or false to disable it.
     */
    public void setLogDownloadError(boolean logDownloadError) {
        this.logDownloadError = logDownloadError;
    }

    /**
     * @return Returns whether the debugger is logging video renderer events.
     */
    public boolean getLogVideoRendererEvents() {
        return logVideoRendererEvents;
    }

    /**
     * Sets whether the player should log video renderer events.
     *
     * @param logVideoRendererEvents true to enable or false to disable it.
     */
    public void setLogVideoRendererEvents(boolean logVideoRendererEvents) {
        this.logVideoRendererEvents = logVideoRendererEvents;
    }

    /**
     * Audio renderer event flag as built or as last set; no other state depends on it here.
     */
    public boolean getLogAudioRendererEvents() {
        return logAudioRendererEvents;
    }

    /**
     * Sets whether the player should log audio renderer events.
     *
     * @param logAudioRendererEvents true to enable or false to disable it.
     */
    public void setLogAudioRendererEvents(boolean logAudioRendererEvents) {
        this.logAudioRendererEvents = logAudioRendererEvents;
    }

    public boolean getLogDecoderCounters() {
        return logDecoderCounters;
    }

    public void setLogDecoderCounters(boolean logDecoderCounters) {
        this.logDecoderCounters = logDecoderCounters;
    }

    public boolean getLogTransferInfo() {
        return logTransferInfo;
    }

    public void setLogTransferInfo(boolean logTransferInfo) {
        this.logTransferInfo = logTransferInfo;
    }

    public boolean getLogTimingDebugInfo() {
        return logTimingDebugInfo;
    }

    public void setLogTimingDebugInfo(boolean logTimingDebugInfo) {
        this.logTimingDebugInfo = logTimingDebugInfo;
    }

    /**
     * Neither this flag nor the audio PTS flag below has a setter; both reach DebugLogConfig only
     * in register(), so their values are fixed from that point on.
     */
    public boolean getLogHlsTagParsing() {
        return logHlsTagParsing;
    }
    public boolean getLogAudioPtsParsing() {
        return logAudioPtsParsing;
    }

    public boolean getLogPeriodInfo() {
        return logPeriodInfo;
    }

    public void setLogPeriodInfo(boolean logPeriodInfo) {
        this.logPeriodInfo = logPeriodInfo;
    }

    /**
     * Consulted only in register(), so changing it after registration logs nothing by itself.
     */
    public boolean getLogSupportedDrm() {
        return logSupportedDrm;
    }

    /**
     * Sets whether the debugger should log supported DRMs.
     * @param logSupportedDrm true to enable or false to disable it.
     */
    public void setLogSupportedDrm(boolean logSupportedDrm) {
        this.logSupportedDrm = logSupportedDrm;
    }

    public boolean getLogLoadControl() {
        return logLoadControl;
    }

    /**
     * Enables or disables logging of the load control.
     * @param logLoadControl true to enable or false to disable it.
     */
    public void setLogLoadControl(boolean logLoadControl) {
        this.logLoadControl = logLoadControl;
    }

    public boolean getRateLimiterEnabled() {
        return rateLimiterEnabled;
    }

    /**
     * Enables or disables the rate limiter. You should call this method early on
     * in your app to ensure that all downloads honor the rate limiter.
     *
     * @param rateLimiterEnabled true to enable or false to disable it.
     */
    public void setRateLimiterEnabled(boolean rateLimiterEnabled) {
        // Enabling wraps the current global HTTP builder in a new
        // RateLimitingHttpDataSourceBuilder that starts at initialRateLimitBps and installs it.
        // Disabling restores the wrapped delegate. For example, enable then disable returns the
        // global to its original object. Enabling again while a limiter is installed keeps the
        // existing one.
        this.rateLimiterEnabled = rateLimiterEnabled;
        if (rateLimiterEnabled) {
            if (rateLimiter != null) {
                return;
            }
            Log.i(TAG, "Rate limiter enabled with initial limit set to " + StringUtils.stringForBitrate(initialRateLimitBps));
            rateLimiter = new RateLimitingHttpDataSourceBuilder(PlayerSDK.HTTP_DATASOURCE_BUILDER, initialRateLimitBps);
            // Code that reads PlayerSDK.HTTP_DATASOURCE_BUILDER after this assignment gets the
            // limiter, which is why the docs ask for an early call.
            PlayerSDK.HTTP_DATASOURCE_BUILDER = rateLimiter;
        } else {
            // Null if the limiter was never enabled, so disabling then leaves the global builder
            // untouched.
            if (rateLimiter != null) {
                Log.i(TAG, "Rate limiter disabled");
                PlayerSDK.HTTP_DATASOURCE_BUILDER = rateLimiter.getDelegate();
                rateLimiter = null;
            }
        }
    }

    /**
     * Enables or disables logging of video frame metadata. This also enables the DebugMediaCodecAdapterFactory
     *
     * @param logVideoFrameMetadata true to enable or false to disable it.
     */
    public void setLogVideoFrameMetadata(boolean logVideoFrameMetadata) {
        // Returns without change when the value equals the current flag, so repeated calls neither
        // stack debug factories nor overwrite the saved restore value.
        if (this.logVideoFrameMetadata != logVideoFrameMetadata) {
            this.logVideoFrameMetadata = logVideoFrameMetadata;
            if (logVideoFrameMetadata) {
                // Save the current global factory before replacing it; it may be null, and it is
                // restored as is.
                restoreVideoCodecAdapterFactory = PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY;
                // The debug wrapper gets a new factory from Codecs, not the saved global one, so a
                // custom factory installed earlier is not wrapped.
                videoCodecAdapterFactory = new DebugMediaCodecAdapterFactory(Codecs.createVideoCodecAdapterFactory());
                PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY = videoCodecAdapterFactory;
            } else {
                if (videoCodecAdapterFactory != null) {
                    // Restore exactly the saved value, then drop both references so
                    // getVideoCodecAdapterFactory returns null again.
                    PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY = restoreVideoCodecAdapterFactory;
                    restoreVideoCodecAdapterFactory = null;
                    videoCodecAdapterFactory = null;
                }
            }
        }
    }

    public boolean getLogVideoFrameMetadata() {
        return logVideoFrameMetadata;
    }

    public DebugOverlayPosition getDebugOverlayPosition() {
        return debugOverlayPosition;
    }

    public void setDebugOverlayPosition(DebugOverlayPosition debugOverlayPosition) {
        this.debugOverlayPosition = debugOverlayPosition;
    }

    @Override
    protected void register() {

        // Runs each registration step in order, using the values this instance holds at that
        // moment.
        Log.i(TAG, "Debug Plugin registered");

        // Register debug controller plugin
        PlayerSDK.register(new DebugPlayerControllerPlugin(this));

        // Both overlay plugins are added only when the overlay was enabled in the Builder; the
        // position comes from the current field.
        if (enableDebugOverlay) {
            PlayerSDK.register(new DebugOverlayPlugin());
            // Register overlay controller
            PlayerSDK.register(new DebugOverlayControllerPlugin(debugOverlayPosition));
        }

        if (logSupportedDrm) {
            // The count is logged first, then one line per DRM system with its device security
            // level.
            Log.i(TAG, "Number of supported DRM systems: " + DrmUtils.getSupportedDRM().size());
            for (Drm drm : DrmUtils.getSupportedDRM()) {
                Log.i(TAG, "Supported DRM " + drm + " security level: " + DrmUtils.getDeviceSecurityLevel(drm));
            }
        }
        // Re-applies the stored flag through the setter so the global HTTP builder is wrapped at
        // registration when the limiter is enabled; with false and no limiter, nothing changes.
        setRateLimiterEnabled(rateLimiterEnabled);
        if (logVideoFrameMetadata && videoCodecAdapterFactory == null) {
            this.logVideoFrameMetadata = false;
            setLogVideoFrameMetadata(true);
        }
        // Pushes both flags into DebugLogConfig's static configuration; this is the only place in
        // this class that does so.
        DebugLogConfig.setLogHlsTagParsing(logHlsTagParsing);
        DebugLogConfig.setLogAudioPtsParsing(logAudioPtsParsing);
    }

    @NonNull
    @Override
    public String getId() {
        // Fixed plugin id string.
        return "debug";
    }

    /**
     * @return Returns the current rate limiter that is used to throttle communication.
     */
    public @Nullable
    RateLimiter getRateLimiter() {
        // Returns the limiter installed by setRateLimiterEnabled as a RateLimiter, so callers such
        // as RateLimitTracer can change the limit later. Null while the limiter is disabled.
        return rateLimiter;
    }

    /**
     * @return Returns the current {@link DebugMediaCodecAdapterFactory}
     */
    public @Nullable
    DebugMediaCodecAdapterFactory getVideoCodecAdapterFactory() {
        // Null unless frame metadata logging was switched on through the setter and not switched
        // off since.
        return videoCodecAdapterFactory;
    }

    /**
     * Returns the debug component for the player controller
     */
    public static
    @Nullable
    DebugPlayerControllerComponent getDebugComponent(@NonNull PlayerController controller) {
        // Casts the component found by class; the nullable result of getComponent is passed
        // straight through.
        return controller.getComponent(DebugPlayerControllerComponent.class);
    }

    /**
     * Returns the overlay component for the player controller
     */
    public static
    @Nullable
    OverlayControllerComponent getOverlayController(@NonNull PlayerController controller) {
        // Same lookup as getDebugComponent, for the overlay controller component.
        return controller.getComponent(OverlayControllerComponent.class);
    }

    /**
     * Logs every key and value of the bundle at debug level. A nested Bundle is logged as "key ->
     * Bundle" and then its own entries follow, depth first, under the same prefix. For example,
     * with prefix p, the bundle {a=1, b={c=2}} logs "p: a -> 1", "p: b -> Bundle" and "p: c -> 2".
     * Key order follows the bundle's key set.
     */
    static void logBundleData(@NonNull String prefix, @NonNull Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                Log.d(TAG, prefix + ": " + key + " -> Bundle");
                logBundleData(prefix, ((Bundle) value));
            } else {
                Log.d(TAG, prefix + ": " + key + " -> " + value);
            }
        }
    }

    /**
     * Collects settings for a DebugPlugin. All flags default to false, the overlay position
     * defaults to Fullscreen, and the limits and thresholds default to 0. Later calls override
     * earlier ones.
     */
    public static class Builder {
        boolean logOpenBundle;
        boolean logDownloadStarted;
        boolean logDownloadCompleted;
        boolean logDownloadCanceled;
        boolean logDownloadUpstreamDiscarded;
        boolean enableDebugOverlay;
        /**
         * Default placement used when debugOverlayPosition is never called.
         */
        DebugOverlayPosition debugOverlayPosition = DebugOverlayPosition.Fullscreen;
        boolean logDownloadError;
        boolean logVideoRendererEvents;
        boolean logAudioRendererEvents;
        boolean logDecoderCounters;
        boolean rateLimiterEnabled;
        boolean logVideoFrameMetadata;
        /**
         * Stays 0 unless enableRateLimiter sets it, so logAll(true) alone enables the limiter with
         * a starting limit of 0.
         */
        long initialLimitBps;
        /**
         * Both lists are kept free of duplicates by the add methods and are passed to the plugin
         * by reference when get() is called.
         */
        final List<Integer> logRequestTypes = new ArrayList<>();
        final List<Integer> logResponseTypes = new ArrayList<>();
        boolean logPeriodInfo;
        long logAVSyncThresholdUs;
        long logMeanAndDeviationPeriodUs;
        boolean logTransferInfo;
        boolean logSupportedDrm;
        boolean logLoadControl;
        boolean logTimingDebugInfo;
        boolean logHlsTagParsing;
        boolean logAudioPtsParsing;

        /**
         * Sets every boolean flag at once, including the overlay, the rate limiter and frame
         * metadata logging. It leaves the limit, the thresholds and the position alone. Order
         * matters: logAll(true).logOpenBundle(false) leaves open-bundle logging off, while the
         * reverse order turns it back on.
         */
        @NonNull
        public Builder logAll(boolean enabled) {
            logOpenBundle = enabled;
            logDownloadStarted = enabled;
            logDownloadCompleted = enabled;
            logDownloadCanceled = enabled;
            logDownloadUpstreamDiscarded = enabled;
            enableDebugOverlay = enabled;
            logDownloadError = enabled;
            logVideoRendererEvents = enabled;
            logAudioRendererEvents = enabled;
            logDecoderCounters = enabled;
            rateLimiterEnabled = enabled;
            logVideoFrameMetadata = enabled;
            logTransferInfo = enabled;
            logPeriodInfo = enabled;
            logSupportedDrm = enabled;
            logLoadControl = enabled;
            logTimingDebugInfo = enabled;
            logHlsTagParsing = enabled;
            logAudioPtsParsing =enabled;

            if (enabled) {
                // Adds fixed type ids through the deduplicating helpers. Calling logAll(true)
                // twice still leaves two response types and five request types.
                logResponseType(3);
                logResponseType(4);
                logRequestType(3);
                logRequestType(4);
                logRequestType(0);
                logRequestType(1);
                logRequestType(2);
            } else {
                // Disabling clears both lists completely, including types added by earlier
                // logRequestType or logResponseType calls.
                logResponseTypes.clear();
                logRequestTypes.clear();
            }
            return this;
        }

        /**
         * Controls logging of open bundle calls.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logOpenBundle(boolean enabled) {
            logOpenBundle = enabled;
            return this;
        }

        /**
         * Controls logging of download start calls.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logDownloadStarted(boolean enabled) {
            logDownloadStarted = enabled;
            return this;
        }

        /**
         * Controls logging of download completed calls.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logDownloadCompleted(boolean enabled) {
            logDownloadCompleted = enabled;
            return this;
        }

        /**
         * Controls logging of download canceled calls.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logDownloadCanceled(boolean enabled) {
            logDownloadCanceled = enabled;
            return this;
        }

        /**
         * Controls logging of download upstream discarded calls.
         *
         * @param enabled Whether logging is enabled.
         */
        public Builder logDownloadUpstreamDiscarded(boolean enabled) {
            logDownloadUpstreamDiscarded = enabled;
            return this;
        }

        /**
         * Controls logging of video renderer events.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logVideoRendererEvents(boolean enabled) {
            logVideoRendererEvents = enabled;
            return this;
        }

        /**
         * Controls logging of audio renderer events.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logAudioRendererEvents(boolean enabled) {
            logAudioRendererEvents = enabled;
            return this;
        }

        /**
         * Controls logging of decoder counters.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logDecoderCounters(boolean enabled) {
            logDecoderCounters = enabled;
            return this;
        }

        /**
         * Adds an overlay for the debug information.
         *
         * @param enabled Whether the debug overlay is enabled.
         */
        @NonNull
        public Builder debugOverlay(boolean enabled) {
            enableDebugOverlay = enabled;
            return this;
        }

        /**
         * Stores the value without a null check; the plugin passes whatever was stored to the
         * overlay controller plugin.
         */
        public Builder debugOverlayPosition(DebugOverlayPosition debugOverlayPosition) {
            this.debugOverlayPosition = debugOverlayPosition;
            return this;
        }

        /**
         * Controls logging of download errors.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logDownloadError(boolean enabled) {
            logDownloadError = enabled;
            return this;
        }

        /**
         * Enables/Disables logging of supported DRM
         * @param enabled Whether logging is enabled.
         */
        public Builder logSupportedDrm(boolean enabled) {
            logSupportedDrm = enabled;
            return this;
        }

        /**
         * Enables logging of the load control.
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logLoadControl(boolean enabled) {
            logLoadControl = enabled;
            return this;
        }

        /**
         * Enables logging of timing information for debugging
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logTimingDebugInfo(boolean enabled) {
            logTimingDebugInfo = enabled;
            return this;
        }
        @NonNull
        public Builder logHlsTagParsing(boolean enabled) {
            logHlsTagParsing = enabled;
            return this;
        }
        @NonNull
        public Builder logAudioPtsParsing(boolean enabled) {
            logAudioPtsParsing = enabled;
            return this;
        }

        /**
         * Controls logging of data transfers. Calling this method adds the specified data type
         * to the list of logged requests.
         *
         * @param type The data type to log for requests.
         */
        @NonNull
        public Builder logRequestType(int type) {
            // contains() compares boxed Integers by value, so each id appears once, in first-added
            // order.
            if (!logRequestTypes.contains(type)) {
                logRequestTypes.add(type);
            }
            return this;
        }

        /**
         * Controls logging of data transfers. Calling this method adds the specified data type
         * to the list of logged responses.
         *
         * @param type The data type to log for responses.
         */
        @NonNull
        public Builder logResponseType(int type) {
            if (!logResponseTypes.contains(type)) {
                logResponseTypes.add(type);
            }
            return this;
        }

        /**
         * Enables the rate limiter and sets the initial limit. The initial limit is set until
         * the player requests a new limit by calling {@link RateLimiter#setLimit(long)}
         *
         * @param enabled    Whether the rate limiter is enabled.
         * @param limitBytes The limit in bits per second
         */
        @NonNull
        public Builder enableRateLimiter(boolean enabled, long limitBytes) {
            // Stores both values even when disabled, so the plugin keeps the limit for a later
            // setRateLimiterEnabled(true).
            rateLimiterEnabled = enabled;
            initialLimitBps = limitBytes;
            return this;
        }

        /**
         * Enables logging of video frame metadata. This also enables the DebugMediaCodecAdapterFactory.
         *
         * @param enabled                       Whether logging is enabled.
         * @param avSyncThresholdUs             The threshold in microseconds that will trigger an A/V sync warning
         * @param meanAndDeviationPeriodUs      The period in microseconds in which deviation and average value are provided.
         */
        @NonNull
        public Builder logVideoFrameMetadata(boolean enabled, long avSyncThresholdUs, long meanAndDeviationPeriodUs) {
            // The thresholds are stored even when logging is disabled and are exposed on the
            // plugin as final public fields.
            logVideoFrameMetadata = enabled;
            logAVSyncThresholdUs = avSyncThresholdUs;
            logMeanAndDeviationPeriodUs = meanAndDeviationPeriodUs;
            return this;
        }

        /**
         * Enables logging of transfer information.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logTransferInfo(boolean enabled) {
            logTransferInfo = enabled;
            return this;
        }

        /**
         * Enables logging of period information.
         *
         * @param enabled Whether logging is enabled.
         */
        @NonNull
        public Builder logPeriodInfo(boolean enabled) {
            logPeriodInfo = enabled;
            return this;
        }

        @NonNull
        public DebugPlugin get() {
            // Each call creates a new plugin. Plugins built from the same Builder share its two
            // type lists.
            return new DebugPlugin(this);
        }
    }
}
