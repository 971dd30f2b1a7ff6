/*
 * Implements a control bar that mirrors a bound player's state and turns button clicks, key
 * presses, touch gestures and seek-bar drags into player commands. bind() registers player,
 * track-selection and ad listeners, plus timeline and playlist listeners when the experimental
 * interstitial flag is set. These listeners read position, duration and buffer values from the
 * controller and post the UI updates to the controller's main handler, while user commands are
 * posted to a handler on the player looper. The controller, player view, playlist and seek-bar
 * listener are held only through weak references, so callbacks return early once a referent is
 * gone or unbind() has run. A VisibilityController decides when the bar shows or hides, and
 * interactionStarted/interactionStopped wrap each user action. Track and scaling dialogs open
 * through the hosting Activity's FragmentManager and label their entries with replaceable
 * converters.
 */
package com.branovex.sdk.playerui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.Playlist;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.TimelineChangedListener;
import com.branovex.android.player.TrackSelectionListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.views.PlayerViewProvider;
import com.branovex.logutils.Log;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.ExoPlayer;
import com.branovex.sdk.playerui.dialogs.AudioTrackSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.ScalingModeSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.SubtitleSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.VideoQualitySelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.VideoTrackAndQuality;
import com.branovex.sdk.playerui.dialogs.VideoTrackSelectionDialogFragment;
import com.branovex.subtitles.presentation.SubtitlesStyle;
import com.branovex.utils.Codecs;
import com.branovex.utils.Converter;
import com.branovex.utils.HandlerRunner;
import com.branovex.utils.LanguageUtils;
import com.branovex.utils.StringUtils;
import com.branovex.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the shared OnClickListener for every control button and as the OnSeekBarChangeListener
 * of the seek bar. onClick dispatches on view ids, and the three seek-bar callbacks together
 * implement scrubbing.
 */
public class PlayerControllerView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "PlayerControlsView"; //$NON-NLS-1$


    /**
     * All view fields are looked up by id in initializeViews. Each stays null when the inflated
     * layout lacks that id, so every use is null-checked, and all of them are replaced whenever
     * the layout is inflated again.
     */
    @Nullable
    protected TextView currentTime;
    @Nullable
    protected TextView totalTime;
    @Nullable
    protected View rewind;
    @Nullable
    protected View forward;
    @Nullable
    protected View skipForward;
    @Nullable
    protected View skipBackward;
    @Nullable
    protected View playPause;
    @Nullable
    protected View next;
    @Nullable
    protected View previous;
    @Nullable
    protected SeekBar seekBar;
    @Nullable
    protected TextView speedTextField;
    @Nullable
    protected View settingsVideoQuality;
    @Nullable
    protected View settingsAudioTracks;
    @Nullable
    protected View settingsSubtitleTracks;
    @Nullable
    protected View settingsScale;
    /**
     * Color state list resource used by applyColorState to tint button icons. It is read only
     * during initializeViews, so a subclass must set it before inflation for the tint to apply.
     */
    @ColorRes
    protected int colorStateList = R.color.presto_controls_button_state_colors;
    /**
     * We hold a weak reference so that we do not leak/block the player
     */
    @NonNull
    private WeakReference<PlayerController> controllerRef = new WeakReference<>(null);
    /**
     * This playlist controller is used as callback handler
     */
    @Nullable
    private WeakReference<Playlist> playlistControllerRef;
    /**
     * A weak reference to our player view
     */
    @Nullable
    private WeakReference<IPlayerView> viewRef;
    /**
     * The player handler
     */
    @Nullable
    private HandlerRunner playerHandler;

    /**
     * Start of the playable seek range in milliseconds
     */
    private long seekRangeStartMs = -1;
    /**
     * End of the playable seek range in milliseconds
     */
    private long seekRangeEndMs = -1;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, player callbacks
     * skip their UI updates and updatePlaybackPosition leaves the seek bar progress alone, so the
     * thumb stays under the user's finger.
     */
    private boolean trackingSeekBar;
    // In microseconds
    private long seekToPosition;
    /**
     * Held weakly. It is replaced through setSeekBarListener and cleared on unbind (bind keeps
     * it), and every caller checks get() for null before notifying.
     */
    private WeakReference<SeekBarListener> seekBarListener;
    // Flag if the show extended information in track selection
    private boolean showExtendedTrackInfo;
    /**
     * When true, the current-time label uses the millisecond formatter instead of whole seconds.
     * It is read on each position update, so a change shows on the next update.
     */
    private boolean showPositionMs;
    /**
     * Switches the video button between the multi-track dialog and the quality dialog. It also
     * changes which list setEnabled checks for that button, and it makes onVideoTrackChanged
     * return without doing anything.
     */
    private boolean allowMultiTrackVideoSelection;
    // Flag if we should also adjust subtitle margins
    private boolean animateSubtitleMargins;
    /**
     * Flag if the current stream is a live stream
     */
    private boolean isLiveStream;
    /**
     * Layout resource inflated by initializeViews: the default layout, or the controller_layout_id
     * attribute when attributes are given; it can be replaced later with setControllerLayoutId.
     */
    @LayoutRes
    private int controllerLayoutId = R.layout.cl_player_controller_view;
    /**
     * Last state passed to updateStateAndPosition. updatePlaybackPosition reads it to choose
     * between real times and the unknown-time text, and the Buffering case compares against its
     * previous value.
     */
    private PlayerController.State currentPlayerState = PlayerController.State.Idle;
    /// The user increase and decrease seek intervals in ms
    private int skipIncreaseMs = 10000;
    /**
     * Both intervals default to 10000 ms and are multiplied by 1000 before seekWith, so the
     * default skip is 10,000,000 microseconds.
     */
    private int skipDecreaseMs = 10000;
    /**
     * The copy-on-write list lets a listener add or remove listeners while
     * fireVisibilityChangedEvent is iterating, without a ConcurrentModificationException.
     * addListener keeps the entries unique.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    @NonNull
    private VisibilityController visibilityController;
    /**
     * Checked by the touch listener that bind installs on the player's root view. It is set false
     * when an ad starts, and true again when the ad completes or is skipped, or when bind finds no
     * ad playing.
     */
    private boolean handleTouchEvents = true;
    /**
     * Controls whether the user can toggle the visibility by touching the player view.
     */
    private boolean enableTouchToggle = true;
    /**
     * Used to adjust any seekbar values if needed
     */
    private PositionAdjuster positionAdjuster;

    /**
     * Basic player listener
     */
    @NonNull
    private final PlayerListener playerListener = new AbstractPlayerListener() {

        // Samples position, duration and pre-buffer time from the controller when the callback
        // fires, then posts them with the new state to the main handler. The view therefore
        // changes on the main thread with values captured together. The whole update is skipped
        // while the user drags the seek bar.
        @Override
        public void onStateChanged(@NonNull final PlayerController.State state) {
            if (trackingSeekBar) {
                return;
            }
            PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            long positionUs = controller.getPosition();
            long durationUs = controller.getDuration();
            long preBufferTimeUs = controller.getPreBufferTime();
            controller.getMainHandler().post(() -> updateStateAndPosition(state, positionUs, durationUs, preBufferTimeUs));
        }

        @Override
        public void onSeekRangeChanged(long startTimeMs, long endTimeMs) {
            // The range is stored before the live flag and the marks are refreshed.
            // updatePlaybackPosition and onProgressChanged fall back to this range when the
            // duration is not positive. Unlike the other callbacks, this one is handled directly
            // without posting.
            seekRangeStartMs = startTimeMs;
            seekRangeEndMs = endTimeMs;
            PlayerController controller = controllerRef.get();
            // A missing controller counts as not live, which removes the Live prefix from the
            // total-time label.
            isLiveStream = controller != null && controller.isLive();
            updateSeekbarMarks();
        }


        // Ignores the positionMs argument. Position, duration and buffer are read from the
        // controller in microseconds instead, so the seek bar and the labels are updated from one
        // consistent sample.
        @Override
        public void onPlaybackPositionChanged(long positionMs) {
            if (trackingSeekBar) {
                return;
            }
            PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            long positionUs = controller.getPosition();
            long durationUs = controller.getDuration();
            long preBufferTimeUs = controller.getPreBufferTime();
            controller.getMainHandler().post(() -> updatePlaybackPosition(positionUs, durationUs, preBufferTimeUs));
        }

        // A model change only re-enables the controls. setEnabled then re-evaluates which track
        // buttons have anything to choose from.
        @Override
        public void onPlayerModelChanged() {
            if (trackingSeekBar) {
                return;
            }
            PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            controller.getMainHandler().post(() -> setEnabled(true));
        }

        // Posted like the other callbacks. The speed label is also refreshed directly in bind,
        // because no speed callback may arrive before the first change.
        @Override
        public void onSpeedChanged(final float newSpeed) {
            if (trackingSeekBar) {
                return;
            }
            PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            controller.getMainHandler().post(() -> showSpeed(newSpeed));
        }
    };

    /**
     * Trackselection listener. We hook into this to disable the select video button when there is
     * no video track or no video quality to choose from
     */
    @NonNull
    private final TrackSelectionListener trackSelectionListener = new TrackSelectionListener() {
        @Override
        public void onVideoQualitySelectionChanged(@NonNull VideoTrackQuality newVideoTrackQuality, int from, @Nullable String reason, long bufferedDurationUs, long bitrateEstimate) {
        }

        // Matters only in quality mode, where the button needs both a current track and a
        // non-empty quality list; for example, a null track disables it even when qualities exist.
        // While an ad plays the state is left alone, so controls disabled for the ad are not
        // switched back on.
        @Override
        public void onVideoTrackChanged(@Nullable VideoTrack track) {
            if (allowMultiTrackVideoSelection) {
                return;
            }
            PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            if (!controller.getAdInterface().isPlaying()) {
                if(settingsVideoQuality != null) {
                    boolean enabled = track != null && !controller.getVideoQualities().isEmpty();
                    settingsVideoQuality.setEnabled(enabled);
                    settingsVideoQuality.setFocusable(enabled);
                }
            }
        }

        @Override
        public void onAudioTrackChanged(@Nullable AudioTrack track) {

        }

        @Override
        public void onSubtitleTrackChanged(@Nullable SubtitleTrack track) {
        }
    };

    /**
     * Ad listener. We hook into this to disable all interactions on the player UI while an ad is playing
     */
    @NonNull
    private final AdInterface.Listener adListener = new AdInterface.Listener() {

        // Remembers whether the controls were visible when the ad began, so that completion
        // restores them only if they had been open.
        private boolean wasVisible;

        @Override
        public void onAdWillStart(@NonNull Ad ad) {
        }

        // On the main thread, disables all controls, stops touch toggling and hides the bar
        // without animation. Visibility is read before hide is called, so wasVisible reflects the
        // state before the ad.
        @Override
        public void onAdStarted(@NonNull Ad ad) {
            final PlayerController controller = controllerRef.get();
            if (controller != null) {
                controller.getMainHandler().post(() -> {
                    setEnabled(false);
                    wasVisible = visibilityController.isVisible();
                    handleTouchEvents = false;
                    visibilityController.hide(false);
                });
            }
        }

        @Override
        public void onAdPaused() {
        }

        @Override
        public void onAdResumed(@NonNull Ad ad) {
        }

        @Override
        public void onAdClicked(@Nullable String url) {
        }

        @Override
        public void onAdPlaybackPositionChanged(long playbackPositionMs) {
        }

        @Override
        public void onAdError(@Nullable Ad ad, @NonNull BranovexPlayerException e) {
        }

        // Reverses onAdStarted: controls and touch handling come back, and the bar is shown with
        // focus on play/pause only when it was visible before the ad.
        @Override
        public void onAdCompleted() {
            final PlayerController controller = controllerRef.get();
            if (controller != null) {
                controller.getMainHandler().post(() -> {
                    setEnabled(true);
                    handleTouchEvents = true;
                    if (wasVisible) {
                        showControlsAndFocus(false);
                    }
                });
            }
        }

        @Override
        public void onAdSkipped() {
            // A skipped ad leaves the UI exactly as a completed ad does.
            onAdCompleted();
        }
    };

    /**
     * Start times of interstitials in microseconds, relative to the current window start. Null
     * means no marks. The list is reset on every timeline change and on every playlist item
     * change.
     */
    @Nullable
    private List<Long> interstitialTimes;

    /**
     * Timeline listener. We hook into this to show interstitial markers
     */
    @NonNull
    private final TimelineChangedListener timelineChangedListener = new TimelineChangedListener() {
        // Rebuilds the interstitial list from the date ranges of the period the player is
        // currently in. It stops with the list already cleared when the player, period or window
        // is unavailable, or when the current period index is out of range for the new timeline.
        @Override
        public void onTimelineChanged(Timeline timeline) {
            interstitialTimes = null;
            final PlayerController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            final ExoPlayer player = controller.getPlayer();
            if (player == null) {
                return;
            }
            // The period index can be -1, or can belong to an older timeline, so it is
            // range-checked before getPeriod.
            final int index = player.getCurrentPeriodIndex();
            if (index < 0 || index >= timeline.getPeriodCount()) {
                return;
            }
            Timeline.Period period = timeline.getPeriod(index);
            if (period == null) {
                return;
            }
            Timeline.Window window = timeline.getWindow(period.getWindowIndex());
            if (window == null) {
                return;
            }
            long windowStartMs = window.getWindowStartTimeMs();
            // C.TIME_UNSET marks an unset time
            long windowStartUs = (windowStartMs != C.TIME_UNSET) ? TimeUtils.ms2us(windowStartMs) : C.TIME_UNSET;
            // Example: a window starting at 1,000 ms gives 1,000,000 us, so a date range starting
            // at 31,000,000 us is stored as 30,000,000. Ranges that start before the window come
            // out negative and are dropped. When the window start is unset, the absolute start
            // time is used as it is.
            for (final HlsDateRange hlsDateRange : period.getDateRanges()) {
                // Only date ranges whose class is the HLS interstitial class become marks; all
                // other date ranges are ignored.
                if ("com.apple.hls.interstitial".equals(hlsDateRange.className)) {
                    long startTime = hlsDateRange.startTimeUs;
                    if (windowStartUs != C.TIME_UNSET) {
                        startTime -= windowStartUs;
                    }
                    if (startTime >= 0) {
                        if (interstitialTimes == null) {
                            interstitialTimes = new ArrayList<>();
                        }
                        interstitialTimes.add(startTime);
                    }
                }
            }
            // Runs even when nothing was found, so marks left from the previous timeline are
            // removed.
            updateSeekbarMarks();
        }
    };

    /**
     * Playlist change listener. We hook into this to reset the interstitial markers when the item changes
     */
    @NonNull
    private final SingleControllerPlaylist.PlaylistListener itemChangeListener = new SingleControllerPlaylist.AbstractPlaylistListener() {
        @Override
        public void onItemChange(@NonNull PlayerConfig playerConfig) {
            // Clearing here removes the previous item's marks until onTimelineChanged fills the
            // list again.
            interstitialTimes = null;
            updateSeekbarMarks();
        }
    };

    /**
     * Converts interstitial start times into fractions of the current duration for a
     * MarkedSeekBar; other seek bar types are left untouched. Example: an interstitial at
     * 30,000,000 us in a 120,000,000 us stream gives a mark at 0.25. With no controller, a
     * non-positive duration or no interstitials, an empty list is set, which clears any marks
     * shown before.
     */
    private void updateSeekbarMarks() {
        if (!(seekBar instanceof MarkedSeekBar)) {
            return;
        }
        MarkedSeekBar markedSeekBar = (MarkedSeekBar)seekBar;
        List<Float> marks = new ArrayList<>();
        if (interstitialTimes != null && !interstitialTimes.isEmpty()) {
            final PlayerController controller = controllerRef.get();
            if (controller != null) {
                long durationUs = controller.getDuration();
                if (durationUs > 0) {
                    for (final long interstitialTime : interstitialTimes) {
                        marks.add((float)interstitialTime / durationUs);
                    }
                }
            }
        }
        markedSeekBar.setMarks(marks);
    }

    /**
     * Moves focus to play/pause so that D-pad users land on the main control once the bar appears.
     * It is used after ads and when up or down reveals the hidden bar.
     */
    public void showControlsAndFocus(final boolean animated) {
        visibilityController.show(animated);
        if (playPause != null) {
            playPause.requestFocus();
        }
    }

    /**
     * Null stands for the off entry and shows Disable. With extended info on, the label is
     * followed by a comma and the track's MIME type.
     */
    @NonNull
    private Converter<SubtitleTrack, String> subtitleTrackConverter = new Converter<SubtitleTrack, String>() {
        @Nullable
        @Override
        public String convert(@Nullable SubtitleTrack subtitleTrack) {
            if (subtitleTrack == null) {
                return "Disable";
            }
            return showExtendedTrackInfo ? subtitleTrack.getLabel() + ", " + subtitleTrack.getMimeType() : subtitleTrack.getLabel();
        }
    };

    /**
     * Null means automatic quality. The extended text appears only when the bitrate is positive;
     * for example, 2,500,000 bps becomes label @ 2500kbps. A known DRM key status is appended
     * after a colon.
     */
    @NonNull
    private Converter<VideoTrackQuality, String> videoTrackConverter = new Converter<VideoTrackQuality, String>() {
        @Nullable
        @Override
        public String convert(@Nullable VideoTrackQuality videoTrackQuality) {
            if (videoTrackQuality == null) {
                return "Auto";
            }
            return videoTrackQuality.getBitrate() > 0 && showExtendedTrackInfo ? videoTrackQuality.getLabel() + " @ " + (videoTrackQuality.getBitrate() / 1000) + "kbps" +
                    (videoTrackQuality.getDrmKeyStatus() != null ? " : Key is " + videoTrackQuality.getDrmKeyStatus() : "") :
                    videoTrackQuality.getLabel();
        }
    };

    /**
     * A null pair and a pair without a track both mean video off. A track with no quality shows
     * automatic selection for that track index, such as Track 1 Auto. Quality text follows the
     * same rules as videoTrackConverter.
     */
    @NonNull
    private Converter<VideoTrackAndQuality, String> videoTrackAndQualityConverter = new Converter<VideoTrackAndQuality, String>() {
        @Nullable
        @Override
        public String convert(@Nullable VideoTrackAndQuality videoTrackAndQuality) {
            if (videoTrackAndQuality == null) {
                return "Disable";
            }
            VideoTrack track = videoTrackAndQuality.getTrack();
            VideoTrackQuality quality = videoTrackAndQuality.getQuality();
            if (track == null) {
                return "Disable";
            }
            if (quality == null) {
                return "Track " + track.getTrackIndex() + " Auto";
            }
            return quality.getBitrate() > 0 && showExtendedTrackInfo ? quality.getLabel() + " @ " + (quality.getBitrate() / 1000) + "kbps" +
                    (quality.getDrmKeyStatus() != null ? " : Key is " + quality.getDrmKeyStatus() : "") :
                    quality.getLabel();
        }
    };

    /**
     * Extended mode joins the parts that are present with commas, in this order: name, display
     * language, codec name (or the MIME type when codecs are null), then bitrate, e.g. name,
     * language, codec, 128000 bps. If none of them is present the result is null. Without extended
     * mode only the label is used.
     */
    @NonNull
    private Converter<AudioTrack, String> audioTrackConverter = new Converter<AudioTrack, String>() {
        @Nullable
        @Override
        public String convert(@Nullable AudioTrack audioTrack) {
            if (audioTrack == null) {
                return "Disable";
            }
            String s = null;
            if (showExtendedTrackInfo) {
                if (audioTrack.getName() != null) {
                    s = audioTrack.getName();
                }
                if (audioTrack.getLanguage() != null) {
                    // The language string is parsed into a Locale, and its display name is
                    // rendered in the device's default display locale.
                    Locale locale = LanguageUtils.fromString(audioTrack.getLanguage());
                    if (s != null) {
                        s += ", " + locale.getDisplayLanguage();
                    } else {
                        s = locale.getDisplayLanguage();
                    }
                }
                if (audioTrack.getCodecs() != null) {
                    if (s != null) {
                        s += ", " + Codecs.getCodecName(audioTrack.getCodecs());
                    } else {
                        s = Codecs.getCodecName(audioTrack.getCodecs());
                    }
                } else {
                    String mimeType = audioTrack.getMimeType();
                    if (mimeType != null && !mimeType.isEmpty()) {
                        if (s != null) {
                            s += ", " + mimeType;
                        } else {
                            s = mimeType;
                        }
                    }
                }
                if (audioTrack.getBitrate() > 0) {
                    if (s != null) {
                        s += ", " + audioTrack.getBitrate() + " " + "bps";
                    } else {
                        s = audioTrack.getBitrate() + " " + "bps";
                    }
                }
            } else {
                s = audioTrack.getLabel();
            }
            return s;
        }
    };

    /**
     * Defaults to the converter supplied by the scaling dialog class itself;
     * setScalingModeConverter can replace it.
     */
    @NonNull
    private Converter<Integer, String> scalingModeConverter = new ScalingModeSelectionDialogFragment.ScalingModeConverter();

    public PlayerControllerView(Context context) {
        this(context, null);
    }

    public PlayerControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds a DefaultVisibilityController bound to this view. When XML attributes are present it
     * is configured from them, with defaults of auto-hide on after 5000 ms, 200 ms animations and
     * view position 80. It is installed before initializeViews, so the field is already set when
     * the layout is inflated.
     */
    public PlayerControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final DefaultVisibilityController visibilityController = new DefaultVisibilityController(this);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerControllerView, 0, 0);
            controllerLayoutId = a.getResourceId(R.styleable.PlayerControllerView_controller_layout_id, R.layout.cl_player_controller_view);
            enableTouchToggle = a.getBoolean(R.styleable.PlayerControllerView_toggle_visibility, true);
            visibilityController.setAutoHideEnabled(a.getBoolean(R.styleable.PlayerControllerView_auto_hide, true));
            visibilityController.setAutoHideDelayMs(a.getInt(R.styleable.PlayerControllerView_auto_hide_delay, 5000));
            visibilityController.setAnimationDurationMs(a.getInt(R.styleable.PlayerControllerView_animation_duration, 200));
            visibilityController.setAnimationEnabled(a.getBoolean(R.styleable.PlayerControllerView_animation_enabled, true));
            visibilityController.setViewPosition(a.getInt(R.styleable.PlayerControllerView_animation_view_position, 80));
        }
        setVisibilityController(visibilityController);
        initializeViews(context);
    }

    /**
     * Null and duplicate registrations are ignored, so each listener receives one event per
     * visibility change.
     */
    public void addListener(final Listener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Removing a null or unregistered listener has no effect.
     */
    public void removeListener(final Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Applied only to the scrub targets computed in onProgressChanged; null turns adjustment off.
     */
    public void setPositionAdjuster(@Nullable PositionAdjuster positionAdjuster) {
        this.positionAdjuster = positionAdjuster;
    }

    /**
     * Runs on the caller's thread, which for setVisibility is the thread that changed the view.
     */
    protected void fireVisibilityChangedEvent(final int visibility) {
        for (final Listener listener : listeners) {
            listener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Reads the old value before delegating, so listeners hear only about real transitions; for
     * example, VISIBLE to VISIBLE fires nothing.
     */
    @Override
    public void setVisibility(final int visibility) {
        final int oldValue = getVisibility();
        super.setVisibility(visibility);
        if (oldValue != visibility) {
            fireVisibilityChangedEvent(visibility);
        }
    }

    /**
     * Re-inflation replaces every child view and leaves the new controls disabled until the next
     * setEnabled(true), for example from a Playing state or a model change. requestLayout then
     * measures the new hierarchy.
     */
    public void setControllerLayoutId(@LayoutRes int controllerLayoutId) {
        this.controllerLayoutId = controllerLayoutId;
        initializeViews(getContext());
        requestLayout();
    }

    /**
     * Sets the interval in milliseconds used by the skip forward button.
     */
    public void setSkipIncreaseMs(int increaseMs) {
        // Read only when the skip button's task runs, so a new value takes effect on the next
        // press.
        skipIncreaseMs = increaseMs;
    }

    /**
     * Sets the interval in milliseconds used by the skip back button.
     */
    public void setSkipDecreaseMs(int decreaseMs) {
        skipDecreaseMs = decreaseMs;
    }

    /**
     * A custom converter to convert the information about a track into a string.
     * Can be changed during runtime.
     * The converter will only be called in the dialog.
     */
    public void setSubtitleTrackConverter(@NonNull Converter<SubtitleTrack, String> converter) {
        // Dialogs receive the converter when they are created, so a replacement affects the next
        // dialog that opens, not one already showing.
        subtitleTrackConverter = converter;
    }

    /**
     * A custom converter to convert the information about a track into a string.
     * Can be changed during runtime.
     * The converter will only be called in the dialog.
     */
    public void setVideoTrackConverter(@NonNull Converter<VideoTrackQuality, String> converter) {
        this.videoTrackConverter = converter;
    }

    /**
     * A custom converter to convert the information about a track into a string.
     * Can be changed during runtime.
     * The converter will only be called in the dialog.
     */
    public void setVideoTrackAndQualityConverter(@NonNull Converter<VideoTrackAndQuality, String> converter) {
        this.videoTrackAndQualityConverter = converter;
    }

    /**
     * A custom converter to convert the information about a track into a string.
     * Can be changed during runtime.
     * The converter will only be called in the dialog.
     */
    public void setAudioTrackConverter(Converter<AudioTrack, String> audioTrackConverter) {
        this.audioTrackConverter = audioTrackConverter;
    }

    /**
     * A custom converter that converts the player scaling mode to human-readable string.
     * Can be changed during runtime.
     */
    public void setScalingModeConverter(Converter<Integer, String> converter) {
        this.scalingModeConverter = converter;
    }

    /**
     * @param show If true additional track information like codecs and bitrate will be shown
     */
    public void showExtendedTrackInfo(boolean show) {
        // Read by the default converters on every conversion, so the next dialog reflects the
        // change.
        this.showExtendedTrackInfo = show;
    }

    /**
     * Show the position also including ms
     */
    public void showPositionMs(boolean show) {
        this.showPositionMs = show;
    }

    /**
     * Enables multitrack video as an alternative to video quality selection.
     */
    public void allowMultiTrackVideoSelection(boolean allow) {
        // Read at click time and by setEnabled, so the video button's enabled state follows the
        // new mode on the next setEnabled call.
        this.allowMultiTrackVideoSelection = allow;
    }

    /**
     * Controls if the subtitle margins should also be adjusted
     */
    public void setAnimateSubtitleMargins(boolean animateSubtitleMargins) {
        // When enabled, setTranslationY also rewrites the subtitle bottom margin, so subtitles
        // move along with the sliding bar.
        this.animateSubtitleMargins = animateSubtitleMargins;
    }


    /**
     * The controller can inhibit visibility changes as long as the user interacts with it
     */
    @NonNull
    public VisibilityController getVisibilityController() {
        return visibilityController;
    }

    /**
     * Later show, hide and interaction calls all go to the new instance. The constructor's default
     * instance is created with this view as its target.
     */
    public void setVisibilityController(@NonNull VisibilityController visibilityController) {
        this.visibilityController = visibilityController;
    }

    /**
     * Can run more than once. removeAllViews comes first so that a second inflation does not stack
     * a duplicate layout.
     */
    protected void initializeViews(final Context context) {
        removeAllViews();
        inflate(context, controllerLayoutId, this);
        currentTime = findViewById(R.id.presto_current_time);
        totalTime = findViewById(R.id.presto_total_time);
        seekBar = findViewById(R.id.presto_seek_bar);
        rewind = findViewById(R.id.presto_rewind_button);
        forward = findViewById(R.id.presto_fastforward_button);
        skipForward = findViewById(R.id.presto_skip_forward_button);
        skipBackward = findViewById(R.id.presto_skip_back_button);
        playPause = findViewById(R.id.presto_play_pause_button);
        next = findViewById(R.id.presto_next_button);
        previous = findViewById(R.id.presto_previous_button);
        settingsVideoQuality = findViewById(R.id.presto_select_video_button);
        settingsAudioTracks = findViewById(R.id.presto_select_audio_button);
        settingsSubtitleTracks = findViewById(R.id.presto_select_subtitle_button);
        settingsScale = findViewById(R.id.presto_select_scale_button);
        speedTextField = findViewById(R.id.presto_playback_speed_text);
        // Tint the button icons with the state colors
        applyColorState(rewind, forward, skipForward, skipBackward, playPause, next, previous, settingsAudioTracks, settingsVideoQuality, settingsSubtitleTracks
                , settingsScale);
        // The time labels are made non-focusable so D-pad navigation moves only between buttons.
        if (currentTime != null) {
            currentTime.setFocusable(false);
            currentTime.setFocusableInTouchMode(false);
        }
        if (totalTime != null) {
            totalTime.setFocusable(false);
            totalTime.setFocusableInTouchMode(false);
        }
        if (seekBar != null) {
            // Keep the seek bar out of the focus order
            seekBar.setFocusable(false);
            seekBar.setFocusableInTouchMode(false);
        }
        // Only the buttons handled in onClick get this view as their listener. next and previous
        // are looked up and tinted but get no click listener here.
        attachClickListener(playPause, rewind, forward, skipBackward, skipForward, settingsAudioTracks,
                settingsVideoQuality, settingsSubtitleTracks, settingsScale);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }
        // The controls stay disabled until bind or a player callback enables them.
        setEnabled(false);
        // Setting a click listener makes the container itself clickable, so taps on empty parts of
        // the bar are consumed here and do not fall through to views underneath.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consumes clicks on the background
            }
        });
    }

    /**
     * Clears the old weak reference before replacing it. Passing null stores a reference to null,
     * which the notify sites treat as no listener.
     */
    public void setSeekBarListener(@Nullable SeekBarListener seekBarListener) {
        if (this.seekBarListener != null) {
            this.seekBarListener.clear();
        }
        this.seekBarListener = new WeakReference<>(seekBarListener);
    }

    /**
     * Binds this view to the given player view and registers the listeners.
     *
     * @param playerView The player view to bind against
     */
    public void bind(@NonNull IPlayerView playerView) {
        // A controller that is itself a Playlist also serves as the playlist for next and previous
        // actions; otherwise no playlist is bound.
        PlayerController controller = playerView.getPlayerController();
        Playlist playlist = null;
        if (controller instanceof Playlist) {
            playlist = (Playlist) controller;
        }
        bind(controller, playerView, playlist);
    }

    /**
     * Binds this view to the given player view and playlist and registers the listeners.
     *
     * @param playerView The player view to bind against
     * @param playlist   The playlist
     */
    public void bind(@NonNull IPlayerView playerView, @NonNull Playlist playlist) {
        // Uses the given playlist even when the controller is not a Playlist, for example when
        // items are managed separately.
        bind(playerView.getPlayerController(), playerView, playlist);
    }

    /**
     * Binds this view to the given player controller and registers the listeners.
     *
     * @param controller The player controller to bind against
     */
    public void bind(@NonNull PlayerController controller) {
        // With no player view there is no touch handling, and getPlayerView can supply a view only
        // through a PlayerViewProvider context.
        Playlist playlist = null;
        if (controller instanceof Playlist) {
            playlist = (Playlist) controller;
        }
        bind(controller, null, playlist);
    }

    /**
     * Snapshot of a player's playback state. Used to capture position, duration,
     * and buffer info on the player thread for display on the UI thread.
     */
    private static final class PlayerSnapshot {
        /**
         * Captured together in one player-thread task, so position, duration and buffer describe
         * the same moment.
         */
        final long positionUs;
        final long durationUs;
        final long preBufferTimeUs;

        PlayerSnapshot(long positionUs, long durationUs, long preBufferTimeUs) {
            this.positionUs = positionUs;
            this.durationUs = durationUs;
            this.preBufferTimeUs = preBufferTimeUs;
        }
    }

    /**
     * Binds this view to the given player controller and registers the listeners.
     *
     * @param playerView The player view to bind against
     * @param playlist   Optional playlist. Used for nextItem and previous item
     * @param controller The player controller
     */
    public void bind(@NonNull PlayerController controller, @Nullable IPlayerView playerView, @Nullable Playlist playlist) {
        // Unbinding first removes every listener from any previously bound controller, so
        // rebinding never leaves callbacks registered twice or attached to an old player. The
        // seek bar listener is the app's, not the player's, so it is set again after it.
        SeekBarListener listener = seekBarListener != null ? seekBarListener.get() : null;
        unbind();
        if (listener != null) {
            setSeekBarListener(listener);
        }
        controllerRef = new WeakReference<>(controller);
        // Play, pause, seek, speed and playlist commands are posted through this handler so they
        // run on the player's looper thread.
        playerHandler = new HandlerRunner(new Handler(controller.getPlayerLooper()));
        controller.addPlayerListener(playerListener);
        controller.addTrackSelectionListener(trackSelectionListener);
        if (playerView != null) {
            this.viewRef = new WeakReference<>(playerView);
            // The touch listener goes on the player view's root, so taps anywhere over the video
            // reach TapGestureListener. It returns false while handleTouchEvents is off, so events
            // are not consumed.
            View rootView = playerView.getRootView();
            // Catch touch events to the player view
            final GestureDetectorCompat touchDetector = new GestureDetectorCompat(rootView.getContext(), new TapGestureListener());
            rootView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleTouchEvents && touchDetector.onTouchEvent(event);
                }
            });
        }
        // A null playlist is still wrapped, so playlistControllerRef is non-null after bind and
        // its get() returns null.
        this.playlistControllerRef = new WeakReference<>(playlist);
        controller.getAdInterface().addAdListener(adListener);
        // The ad state is queried through the player handler with null as the fallback.
        // Boolean.TRUE.equals treats a null result as no ad, so the controls are enabled unless an
        // ad is confirmed to be playing.
        final boolean playingAd = Boolean.TRUE.equals(playerHandler.runNullable(() -> controller.getAdInterface().isPlaying(), null));
        if (!playingAd) {
            setEnabled(true);
            handleTouchEvents = true;
        }
        // The interstitial listeners are registered only under the experimental flag, and unbind
        // checks the same flag when removing them.
        if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
            controller.addTimelineChangedListener(timelineChangedListener);
            if (controller instanceof SingleControllerPlaylist) {
                ((SingleControllerPlaylist) controller).addPlaylistListener(itemChangeListener);
            }
        }
        // Capture all playback state on the player handler thread
        PlayerSnapshot snapshot = playerHandler.runNullable(
                () -> new PlayerSnapshot(controller.getPosition(),
                        controller.getDuration(),
                        controller.getPreBufferTime()),
                null);
        // Speed and state are read directly, and everything is applied at once on the calling
        // thread. A null snapshot falls back to zeros, which sends the seek bar code into its
        // branch for an unknown duration.
        float speed = controller.getSpeed();
        PlayerController.State currentState = controller.getPlayerState();
        updateStateAndPosition(currentState,
                snapshot != null ? snapshot.positionUs : 0,
                snapshot != null ? snapshot.durationUs : 0,
                snapshot != null ? snapshot.preBufferTimeUs : 0);
        showSpeed(speed);
    }

    /**
     * Works even when nothing is bound: the controller lookup returns null and only the references
     * are cleared. Afterwards playerHandler is null, so clicks, key presses and seek releases no
     * longer post commands.
     */
    public void unbind() {
        final PlayerController controller = controllerRef.get();
        if (controller != null) {
            controller.removePlayerListener(playerListener);
            controller.removeTrackSelectionListener(trackSelectionListener);
            controller.getAdInterface().removeAdListener(adListener);
            if (PlayerSDK.EXPERIMENTAL.enableHlsInterstitials) {
                controller.removeTimelineChangedListener(timelineChangedListener);
                if (controller instanceof SingleControllerPlaylist) {
                    ((SingleControllerPlaylist) controller).removePlaylistListener(itemChangeListener);
                }
            }
        }
        controllerRef.clear();
        playerHandler = null;
        if (viewRef != null) {
            viewRef.clear();
        }
        if (playlistControllerRef != null) {
            playlistControllerRef.clear();
        }
        if (seekBarListener != null) {
            seekBarListener.clear();
        }
    }

    /**
     * Will return the registered player view
     */
    @Nullable
    protected IPlayerView getPlayerView() {
        // A context that implements PlayerViewProvider takes precedence over the view given to
        // bind, so dialogs use the provider's player view when both exist.
        if (getContext() instanceof PlayerViewProvider) {
            return ((PlayerViewProvider) getContext()).getPlayerView();
        } else if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the context is not an Activity. Each show method then
     * logs an error and opens nothing.
     */
    @Nullable
    protected FragmentManager getFragmentManager() {
        try {
            Activity a = (Activity) getContext();
            return a.getFragmentManager();
        } catch (ClassCastException e) {
        }
        return null;
    }

    /**
     * Records the new state before the switch runs, because updatePlaybackPosition reads
     * currentPlayerState to decide which labels to write.
     */
    private void updateStateAndPosition(@NonNull PlayerController.State playerState,
                                        long positionUs, long durationUs, long preBufferTimeUs) {
        PlayerController.State lastState = currentPlayerState;
        currentPlayerState = playerState;
        switch (playerState) {
            case Playing:
                if (playPause != null) {
                    playPause.setSelected(false);
                }
                updatePlaybackPosition(positionUs, durationUs, preBufferTimeUs);
                setEnabled(true);
                break;
            case Pausing:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                updatePlaybackPosition(positionUs, durationUs, preBufferTimeUs);
                break;
            // Example: Playing followed by Buffering keeps the controls enabled during a
            // mid-playback stall, while Preparing followed by Buffering disables them.
            case Buffering:
                updatePlaybackPosition(positionUs, durationUs, preBufferTimeUs);
                // Only disable UX in case initial buffering (prepared) and not later
                setEnabled(lastState != null &&
                        lastState != PlayerController.State.Buffering &&
                        lastState != PlayerController.State.Idle &&
                        lastState != PlayerController.State.Preparing);
                break;
            case Idle:
                setEnabled(false);
                break;
            case Preparing:
                setEnabled(false);
                break;
            // Finished gives play/pause the same selected look as Pausing, but updates neither the
            // position nor the enabled state.
            case Finished:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skips nulls and views that are not ImageViews. Each icon is wrapped so a tint list can be
     * applied, then set back on its ImageView; the color resource is resolved once per call.
     */
    protected void applyColorState(final View... views) {
        ColorStateList stateColors = getResources().getColorStateList(colorStateList);
        for (View v : views) {
            if (v == null || !(v instanceof ImageView)) {
                continue;
            }
            // Tint the icon with the state colors
            ImageView iv = ((ImageView) v);
            Drawable wrappedDrawable = DrawableCompat.wrap(iv.getDrawable());
            DrawableCompat.setTintList(wrappedDrawable, stateColors);
            iv.setImageDrawable(wrappedDrawable);
        }
    }

    /**
     * Null entries are skipped, so layouts that omit a button still work.
     */
    protected void attachClickListener(final View... views) {
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * Beyond the general flag, each track button needs the bound controller to report at least one
     * choice, so with no controller they stay disabled even when enabled is true. Focusability
     * follows enablement so D-pad focus skips disabled buttons. The seek bar only toggles enabled,
     * because initializeViews already made it non-focusable.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        final PlayerController controller = controllerRef.get();
        if (playPause != null) {
            playPause.setEnabled(enabled);
            playPause.setFocusable(enabled);
        }
        if (rewind != null) {
            rewind.setEnabled(enabled);
            rewind.setFocusable(enabled);
        }
        if (forward != null) {
            forward.setEnabled(enabled);
            forward.setFocusable(enabled);
        }
        if (skipBackward != null) {
            skipBackward.setEnabled(enabled);
            skipBackward.setFocusable(enabled);
        }
        if (skipForward != null) {
            skipForward.setEnabled(enabled);
            skipForward.setFocusable(enabled);
        }
        if (settingsAudioTracks != null) {
            boolean audioEnabled = enabled && controller != null && !controller.getAudioTracks().isEmpty();
            settingsAudioTracks.setEnabled(audioEnabled);
            settingsAudioTracks.setFocusable(audioEnabled);
        }
        if (settingsVideoQuality != null) {
            if (allowMultiTrackVideoSelection) {
                boolean videoTracksEnabled = enabled && controller != null && !controller.getVideoTracks().isEmpty();
                settingsVideoQuality.setEnabled(videoTracksEnabled);
                settingsVideoQuality.setFocusable(videoTracksEnabled);
            } else {
                boolean videoEnabled = enabled && controller != null && !controller.getVideoQualities().isEmpty();
                settingsVideoQuality.setEnabled(videoEnabled);
                settingsVideoQuality.setFocusable(videoEnabled);
            }
        }
        if (settingsSubtitleTracks != null) {
            boolean subtitleEnabled = enabled && controller != null && !controller.getSubtitleTracks().isEmpty();
            settingsSubtitleTracks.setEnabled(subtitleEnabled);
            settingsSubtitleTracks.setFocusable(subtitleEnabled);
        }
        if (settingsScale != null) {
            settingsScale.setEnabled(enabled);
            settingsScale.setFocusable(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    /**
     * Every key event, handled or not, is wrapped in interactionStarted and interactionStopped.
     * Media keys are tried first, and the bar is shown with animation whenever either path handles
     * the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        visibilityController.interactionStarted();
        boolean handled = dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
        if (handled) {
            visibilityController.show(true);
        }
        visibilityController.interactionStopped();
        return handled;
    }

    /**
     * Acts only on ACTION_DOWN, so key-up events return false here and go through normal dispatch.
     * Commands are posted to the player handler. A key still counts as handled when the handler or
     * the playlist is missing, so it is consumed without any effect.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        final PlayerController controller = controllerRef.get();
        if (controller == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        Playlist playlistController = this.playlistControllerRef != null ? this.playlistControllerRef.get() : null;
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Up and down are consumed only to reveal a hidden bar; when the bar is visible
                // they return false and move focus as usual.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!visibilityController.isVisible()) {
                        showControlsAndFocus(true);
                        handled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (playerHandler != null) {
                        playerHandler.post(() -> togglePlayPause(controller));
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (playerHandler != null) {
                        playerHandler.post(controller::play);
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (playerHandler != null) {
                        playerHandler.post(controller::pause);
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (playerHandler != null) {
                        playerHandler.post(() -> increaseSpeed(controller));
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    if (playerHandler != null) {
                        playerHandler.post(() -> decreaseSpeed(controller));
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                // The R1 and L1 shoulder buttons map to the same playlist steps as the next and
                // previous media keys.
                case KeyEvent.KEYCODE_BUTTON_R1:
                    if (playlistController != null && playerHandler != null) {
                        playerHandler.post(playlistController::nextItem);
                    }
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_BUTTON_L1:
                    if (playlistController != null && playerHandler != null) {
                        playerHandler.post(playlistController::previousItem);
                    }
                    handled = true;
                    break;
                // Dialog keys open the same selection dialogs as the buttons, on the calling
                // thread rather than through the player handler.
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    showAudioSelection();
                    handled = true;
                    break;
                case KeyEvent.KEYCODE_CAPTIONS:
                    showSubtitleSelection();
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Does nothing when no controller is bound. Player commands are posted to the player thread,
     * while dialogs open immediately; interactionStarted and interactionStopped wrap both.
     */
    @Override
    public void onClick(View v) {
        final PlayerController controller = controllerRef.get();
        if (controller == null) {
            return;
        }
        visibilityController.interactionStarted();
        final int id = v.getId();
        // Uses the same togglePlayPause path as the play/pause media key, so a press on a finished
        // stream restarts it from position 0.
        if (id == R.id.presto_play_pause_button) {
            if (playerHandler != null) {
                playerHandler.post(() -> togglePlayPause(controller));
            }
        } else if (id == R.id.presto_skip_back_button) {
            if (playerHandler != null) {
                playerHandler.post(() -> seekBackward(controller));
            }
        } else if (id == R.id.presto_skip_forward_button) {
            if (playerHandler != null) {
                playerHandler.post(() -> seekForward(controller));
            }
        } else if (id == R.id.presto_fastforward_button) {
            if (playerHandler != null) {
                playerHandler.post(() -> increaseSpeed(controller));
            }
        } else if (id == R.id.presto_rewind_button) {
            if (playerHandler != null) {
                playerHandler.post(() -> decreaseSpeed(controller));
            }
        } else if (id == R.id.presto_select_video_button) {
            showVideoQualitySelection();
        } else if (id == R.id.presto_select_audio_button) {
            showAudioSelection();
        } else if (id == R.id.presto_select_subtitle_button) {
            showSubtitleSelection();
        } else if (id == R.id.presto_select_scale_button) {
            showScaleSelection();
        }
        visibilityController.interactionStopped();
    }

    /**
     * Example: for a 200 px tall bar, translationY 0 gives -(200 + 100 - 0) / 2 = -150, and
     * translationY 200 gives -50, so the margin follows the bar as it slides. The style is rebuilt
     * from the current one with only bottomMargin changed, and the translation itself is always
     * applied afterwards.
     */
    @Override
    public void setTranslationY(float translationY) {
        if (animateSubtitleMargins) {
            PlayerController controller = controllerRef.get();
            if (controller != null) {
                SubtitlesStyle subtitlesStyle = controller.getSubtitlesStyle();
                if (subtitlesStyle != null) {
                    int margin = -(getHeight() + 100 - (int) translationY) / 2;
                    controller.setSubtitlesStyle(SubtitlesStyle.Builder.create(subtitlesStyle).bottomMargin(margin).get());
                }
            }
        }
        super.setTranslationY(translationY);
    }

    /**
     * The view and the fragment manager are both checked first; if either is missing an error is
     * logged and no dialog opens.
     */
    public void showSubtitleSelection() {
        final IPlayerView view = getPlayerView();
        if (view == null) {
            Log.e(TAG,
                    "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fg = getFragmentManager();
        if (fg == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show " +
                    "dialogs!");
            return;
        }
        final DialogFragment dialog = SubtitleSelectionDialogFragment.newInstance(
                view,
                getResources().getString(R.string.presto_controls_subtitle_selection_dialog_title),
                true,
                subtitleTrackConverter
        );
        dialog.show(fg, "select_subtitle");
    }

    /**
     * Chooses the dialog by allowMultiTrackVideoSelection and passes the matching converter.
     */
    public void showVideoQualitySelection() {
        final IPlayerView view = getPlayerView();
        if (view == null) {
            Log.e(TAG,
                    "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fg = getFragmentManager();
        if (fg == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show " +
                    "dialogs!");
            return;
        }
        if (allowMultiTrackVideoSelection) {
            final DialogFragment dialog = VideoTrackSelectionDialogFragment.newInstance(
                    view,
                    getResources().getString(R.string.presto_controls_video_selection_dialog_title),
                    true,
                    videoTrackAndQualityConverter
            );
            dialog.show(fg, "select_video");
        } else {
            // In quality mode the dialog opens only when a video track is selected; with no track
            // the call does nothing and logs nothing.
            VideoTrack videoTrack = view.getPlayerController().getVideoTrack();
            if (videoTrack != null) {
                final DialogFragment dialog = VideoQualitySelectionDialogFragment.newInstance(
                        view,
                        getResources().getString(R.string.presto_controls_quality_selection_dialog_title),
                        true,
                        videoTrackConverter
                );
                dialog.show(fg, "qualities");
            }
        }
    }

    public void showAudioSelection() {
        final IPlayerView view = getPlayerView();
        if (view == null) {
            Log.e(TAG,
                    "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fg = getFragmentManager();
        if (fg == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show " +
                    "dialogs!");
            return;
        }
        // Any exception thrown while creating or showing the dialog is logged and swallowed, so
        // the button fails quietly.
        try {
            final DialogFragment dialog = AudioTrackSelectionDialogFragment.newInstance(
                    view,
                    getResources().getString(R.string.presto_controls_language_selection_dialog_title),
                    true,
                    true,
                    audioTrackConverter
            );
            dialog.show(fg, "select_audio");
        } catch (Exception e) {
            Log.e(TAG, "Error while preparing audio selection dialog: " + e.getMessage(), e);
        }
    }

    /**
     * Takes no enabled-only flag, unlike the track dialogs, and uses scalingModeConverter for its
     * labels.
     */
    public void showScaleSelection() {
        final IPlayerView view = getPlayerView();
        if (view == null) {
            Log.e(TAG,
                    "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }
        final FragmentManager fg = getFragmentManager();
        if (fg == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show " +
                    "dialogs!");
            return;
        }
        final DialogFragment dialog = ScalingModeSelectionDialogFragment.newInstance(
                view,
                getResources().getString(R.string.presto_controls_scaling_selection_dialog_title),
                scalingModeConverter
        );
        dialog.show(fg, "select_scale");
    }

    /**
     * Runs on the player thread through posts from onClick. The int interval becomes a long before
     * scaling, so large values do not overflow int.
     */
    private void seekForward(@NonNull PlayerController controller) {
        controller.seekWith(skipIncreaseMs * 1000L);
    }

    private void seekBackward(@NonNull PlayerController controller) {
        controller.seekWith(-skipDecreaseMs * 1000L);
    }

    /**
     * Steps by whole units and jumps from -1 straight to 1: -2 becomes -1, -1 becomes 1, and 1
     * becomes 2. It is posted to the player thread by the click and key handlers.
     */
    private void increaseSpeed(@NonNull PlayerController controller) {
        float currentSpeed = controller.getSpeed();
        if (currentSpeed == -1) { // Backwards and forward
            currentSpeed = 1;
        } else {
            currentSpeed += 1;
        }
        controller.setSpeed(currentSpeed);
    }

    /**
     * Mirrors increaseSpeed: 2 becomes 1, 1 jumps straight to -1, and -1 becomes -2, so stepping
     * from whole values never produces 0.
     */
    private void decreaseSpeed(@NonNull PlayerController controller) {
        float currentSpeed = controller.getSpeed();
        if (currentSpeed == 1) {
            currentSpeed = -1;
        } else {
            currentSpeed -= 1;
        }
        controller.setSpeed(currentSpeed);
    }

    /**
     * Normal speed hides the label. Any other value is shown with no decimals and an x suffix, so
     * 2 shows 2x and -1 shows -1x; the English locale keeps the number format fixed.
     */
    private void showSpeed(float speed) {
        if (speedTextField != null) {
            if (speed == 1) {
                speedTextField.setText("");
                speedTextField.setVisibility(INVISIBLE);
            } else {
                speedTextField.setVisibility(VISIBLE);
                speedTextField.setText(StringUtils.format(java.util.Locale.ENGLISH, "%.0fx", speed));
            }
        }
    }

    /**
     * A finished stream is moved back to position 0 before play, so pressing play after the end
     * restarts from the beginning.
     */
    private void togglePlayPause(@NonNull PlayerController controller) {
        if (controller.isPlaying()) {
            controller.pause();
        } else {
            if (controller.getPlayerState() == PlayerController.State.Finished) {
                controller.setPosition(0);
            }
            controller.play();
        }
    }

    /**
     * Labels are written only in Playing, Pausing and Finished. Preparing and Idle show the
     * unknown-time text, and Buffering leaves the labels as they were. The seek bar is then
     * updated independently of the labels.
     */
    @SuppressLint("SetTextI18n")
    private void updatePlaybackPosition(long positionUs, long durationUs, long preBufferTimeUs) {
        if (currentPlayerState == PlayerController.State.Playing ||
                currentPlayerState == PlayerController.State.Pausing ||
                currentPlayerState == PlayerController.State.Finished) {
            long durationS = TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
            if (currentTime != null) {
                currentTime.setText(showPositionMs ?
                        StringUtils.stringForTimeMs(TimeUnit.MILLISECONDS.convert(positionUs, TimeUnit.MICROSECONDS), true, true) :
                        StringUtils.stringForTime(TimeUnit.SECONDS.convert(positionUs, TimeUnit.MICROSECONDS), true));
            }
            if (totalTime != null) {
                // Live streams prefix the total time with Live. Duration is shown in whole
                // seconds; for example, 125,600,000 us displays as 125 seconds.
                totalTime.setText((isLiveStream ? "Live " : "") + StringUtils.stringForTime((int) durationS, true));
            }
        } else if (currentPlayerState == PlayerController.State.Preparing ||
                currentPlayerState == PlayerController.State.Idle) {
            String unknown = getResources().getString(R.string.presto_controls_text_unknown_time);
            if (totalTime != null) {
                totalTime.setText(unknown);
            }
            if (currentTime != null) {
                currentTime.setText(unknown);
            }
        }
        if (seekBar != null) {
            if (trackingSeekBar) {
                return;
            }
            // When neither a positive duration nor a positive seek range end is known, there is
            // nothing to place the thumb against.
            if (durationUs <= 0 && seekRangeEndMs <= 0) {
                return;
            }
            float progressRatio = 1.0f;
            // Example: a position of 30,000,000 us in a 120,000,000 us stream with max 1000 gives
            // ratio 0.25 and progress 250.
            if (durationUs > 0) {
                progressRatio = (float) positionUs / durationUs;
                // Show the buffered range as secondary progress
                if (preBufferTimeUs > 0) {
                    // Example: 60,000,000 us buffered of 120,000,000 us with max 1000 gives a
                    // secondary progress of 500.
                    float bufferRatio = (float) preBufferTimeUs / durationUs;
                    int bufferProgress = (int) (seekBar.getMax() * bufferRatio);
                    seekBar.setSecondaryProgress(bufferProgress);
                }
            } else {
                // Example: a seek range of 100,000 to 160,000 ms gives 60,000,000 us. A position
                // of 130,000,000 us is then offset by 30,000,000 us, which gives ratio 0.5. An
                // empty range keeps the ratio at 1 and pins the thumb to the end.
                long rangeUs = (seekRangeEndMs - seekRangeStartMs) * 1000;
                if (rangeUs > 0) {
                    long offsetUs = positionUs - seekRangeStartMs * 1000;
                    progressRatio = (float) offsetUs / rangeUs;
                }
            }
            // Rounding up means a tiny positive ratio, such as 0.0001 with max 1000, still shows a
            // progress of 1.
            int progress = (int) Math.ceil(seekBar.getMax() * progressRatio);
            seekBar.setProgress(progress);
        }
    }

    /**
     * fromUser filters out the setProgress calls made by updatePlaybackPosition. Duration and
     * buffer are fetched synchronously through the player handler, with 0 as the fallback.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        final PlayerController controller = controllerRef.get();
        if (controller == null || playerHandler == null) {
            return;
        }
        long durationUs = playerHandler.run(controller::getDuration, 0L);
        long preBufferTimeUs = playerHandler.run(controller::getPreBufferTime, 0L);
        if (durationUs > 0 || seekRangeEndMs > 0) {
            double ratio = (double) progress / seekBar.getMax();
            // Example: progress 250 of 1000 in a 120,000,000 us stream gives 30,000,000 us. With a
            // seek range of 100,000 to 160,000 ms and ratio 0.5, the target is 100,000,000 +
            // 30,000 × 1000 = 130,000,000 us.
            if (durationUs > 0) {
                seekToPosition = (long) (ratio * durationUs);
            } else {
                long startPositionUs = seekRangeStartMs * 1000;
                seekToPosition = startPositionUs + (long) ((seekRangeEndMs - seekRangeStartMs) * ratio) * 1000;
            }
            if (positionAdjuster != null) {
                seekToPosition = positionAdjuster.getAdjustedPositionUs(seekToPosition);
            }
            // During a drag trackingSeekBar is set, so this updates only the time labels and
            // returns before it would overwrite the progress.
            updatePlaybackPosition(seekToPosition, durationUs, preBufferTimeUs);
            if (seekBarListener != null && seekBarListener.get() != null) {
                // The ratio passed on comes from the raw progress, while the position has already
                // been through the PositionAdjuster.
                seekBarListener.get().onSeekbarScrubbed(seekToPosition, (double) progress / seekBar.getMax());
            }
        }
    }

    /**
     * Pauses player-driven updates and marks the start of an interaction for the visibility
     * controller.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingSeekBar = true;
        visibilityController.interactionStarted();
    }

    /**
     * The actual seek happens only here: the last target computed by onProgressChanged is posted
     * to the player thread, and then the listener is told that the thumb was released.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingSeekBar = false;
        final PlayerController controller = controllerRef.get();
        if (controller != null && playerHandler != null) {
            playerHandler.post(() -> controller.setPosition(seekToPosition));
        }
        visibilityController.interactionStopped();
        if (seekBarListener != null && seekBarListener.get() != null) {
            seekBarListener.get().onSeekbarReleased();
        }
    }

    /**
     * Public wrapper over findViewById, so callers can reach custom views in the inflated layout.
     */
    public View find(int id) {
        return findViewById(id);
    }

    /**
     * When touch toggling is disabled, taps can only show the bar, never hide it.
     */
    private void toggleVisibility() {
        if (!enableTouchToggle) {
            getVisibilityController().show(true);
        } else if (getVisibilityController().isVisible()) {
            getVisibilityController().hide(true);
        } else {
            getVisibilityController().show(true);
        }
    }

    /**
     * Notified with the new View visibility constant each time setVisibility actually changes it.
     */
    public interface Listener {

        /**
         * Visibility changed
         */
        void onVisibilityChanged(final int visibility);
    }

    /**
     * Receives a scrub target in microseconds and returns the target to display and seek to
     * instead.
     */
    public interface PositionAdjuster {
        long getAdjustedPositionUs(long positionUs);
    }

    /**
     * onSeekbarScrubbed fires for every user progress change with the computed target;
     * onSeekbarReleased fires once the drag ends and the seek has been posted.
     */
    public interface SeekBarListener {
        void onSeekbarScrubbed(long positionUs, double progressRatio);

        void onSeekbarReleased();
    }

    /**
     * Tap gesture listener.
     * <p>
     * Single tap toggles the control visibility
     * Fling events changes using nextItem and previousItem
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance in pixels and velocity in pixels per second that a horizontal fling must both
         * exceed to change items.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true claims the gesture, so the detector keeps delivering the events that lead
         * to taps and flings.
         */
        @Override
        public boolean onDown(MotionEvent arg0) {
            return true;
        }

        /**
         * Fires only after the detector rules out a double tap, so a double tap does not toggle
         * the bar twice.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleVisibility();
            return true;
        }

        /**
         * Example: a fling with diffX -150, diffY 20 and velocityX 500 is horizontal and passes
         * both thresholds, so it moves to the next item; diffX 150 moves to the previous item
         * instead.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (playlistControllerRef != null) {
                final Playlist playlistController = playlistControllerRef.get();
                if (playlistController != null && playerHandler != null) {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffX > 0) {
                                playerHandler.post(playlistController::previousItem);
                            } else {
                                playerHandler.post(playlistController::nextItem);
                            }
                            return true;
                        }
                    }
                }
            }
            // A fling that is vertical, too short or too slow, or that happens with no playlist or
            // handler, is treated like a tap and toggles the bar.
            toggleVisibility();
            return true;
        }
    }
}
