/*
 * Renders playback controls over a bound PlayerController and turns clicks, media keys and
 * seek-bar drags into calls on it. bind registers a player listener and an ad listener, and unbind
 * removes them. The player listener's callbacks feed updateStateAndPosition and
 * updatePlaybackPosition, which set the button states, time labels and seek-bar progress.
 * Positions are handled in microseconds, while skip steps and the seek range are kept in
 * milliseconds and multiplied by 1000 at each use. A VisibilityController decides when the
 * controls show or hide, and user actions are bracketed by interactionStarted and
 * interactionStopped on it. Track, quality and scaling choices open dialog fragments whose entries
 * are labelled by swappable converters.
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
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdController;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.android.views.PlayerViewProvider;
import com.branovex.sdk.playerui.dialogs.AudioTrackSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.ScalingModeSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.SubtitleSelectionDialogFragment;
import com.branovex.sdk.playerui.dialogs.VideoQualitySelectionDialogFragment;
import com.branovex.utils.Codecs;
import com.branovex.utils.Converter;
import com.branovex.utils.LanguageUtils;
import com.branovex.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Displays a video player control interface.
 * <p/>
 * <p>A {@code PlayerControllerView} must be associated with a {@link PlayerController} instance,
 * using {@link #bind}.
 * <p/>
 * <p>The controller automatically fades out after a period of time if the user does not
 * interact with it.
 *
 * <p>
 * Attributes
 * <ul>
 * <li>{@code animation_enabled}: Defines if animations for showing and hiding the controls are enabled</li>
 * <li>{@code animation_view_position}: The position of the controls used for the show and hide animation.</li>
 * <li>{@code animation_duration}: Defines the duration of the animation in ms.</li>
 * <li>{@code auto_hide}: Will automatically hide the controls after a certain amount of time</li>
 * <li>{@code auto_hide_delay}: The time after which the controls should be hidden if the "auto_hide" value is {@code true}.</li>
 * <li>{@code controller_layout_id}: The underlying layout of the controller view.</li>
 * <li>{@code toggle_visibility}:  Shows the player controls when the player window is touched/clicked.</li>
 * </ul>
 * </p>
 * <p/>
 * <p>
 * To provide your own controller layout you can overwrite the value for {@code controller_layout_id}.
 * This must be a non-null reference to a layout resource corresponding to the controller layout. The
 * default value is {@code R.layout.cl_player_controller_view}
 * </p>
 *
 * @see DefaultVisibilityController
 */
public class PlayerControllerView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "PlayerControlsView";

    // Views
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
     * Colour state list resource that applyColorState uses to tint each ImageView control, so the
     * tint follows the button's drawable state, such as enabled or selected.
     */
    @ColorRes
    protected int colorStateList = R.color.presto_controls_button_state_colors;

    /**
     * Held weakly, so this view does not keep the controller reachable. unbind clears the
     * reference rather than nulling it, so every use checks both the reference and get() for null.
     */
    @Nullable
    private WeakReference<PlayerController> controllerRef;
    /**
     * View given to bind; getPlayerView falls back to it only when the context is not a
     * PlayerViewProvider.
     */
    @Nullable
    private WeakReference<IPlayerView> viewRef;
    /**
     * Seek window reported by onSeekRangeChanged, in milliseconds. -1 means no range has been
     * reported, and seekForward and seekBackward then fall back to the duration and to zero.
     */
    private long seekRangeStartMs = -1;
    private long seekRangeEndMs = -1;
    /**
     * True while the user drags the seek bar. While it is set, onStateChanged and
     * onPlaybackPositionChanged do nothing and updatePlaybackPosition leaves the bar alone, so the
     * drag is not overwritten.
     */
    private boolean trackingSeekBar;
    /**
     * Target position in microseconds, computed during a drag by onProgressChanged and applied to
     * the player only when the drag ends.
     */
    private long seekToPosition;
    /**
     * Held weakly, so the caller must keep its own strong reference or the scrub callbacks stop.
     */
    @Nullable
    private WeakReference<SeekBarListener> seekBarListener;
    /**
     * The default converters read this each time they build a label, so a change applies to the
     * next dialog opened.
     */
    private boolean showExtendedTrackInfo;
    /**
     * Checked in setTranslationY to decide whether moving the controls also shifts the subtitle
     * bottom margin.
     */
    private boolean animateSubtitleMargins;
    /**
     * Recomputed on each seek-range change; it adds a "Live " prefix to the total time label.
     */
    private boolean isLiveStream;

    /**
     * The resource id for the player controls layout.
     */
    @LayoutRes
    private int controllerLayoutId = R.layout.cl_player_controller_view;

    /**
     * Last state seen by updateStateAndPosition. updatePlaybackPosition reads it to choose between
     * real times, placeholder text, or leaving the labels as they are.
     */
    private PlayerController.State currentPlayerState = PlayerController.State.Idle;

    /**
     * Skip steps in milliseconds for the skip buttons; 10000 is ten seconds each way.
     */
    private int skipIncreaseMs = 10000;
    private int skipDecreaseMs = 10000;

    /**
     * Copy-on-write, so a listener can add or remove listeners from inside onVisibilityChanged
     * without disturbing the loop in fireVisibilityChangedEvent.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The constructor installs a DefaultVisibilityController here before the layout is inflated;
     * setVisibilityController may replace it.
     */
    @NonNull
    private VisibilityController visibilityController;

    /**
     * Player callbacks, registered in bind and removed in unbind. Each callback re-reads
     * controllerRef because the controller may have been collected in the meantime.
     */
    private final PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            // Skipped during a drag, since a state update would also reset the labels and bar to
            // the playing position.
            if (!trackingSeekBar && controllerRef != null && controllerRef.get() != null) {
                PlayerController controller = controllerRef.get();
                updateStateAndPosition(state, controller);
            }
        }

        @Override
        public void onSeekRangeChanged(long seekRangeStartMs, long seekRangeEndMs) {
            PlayerControllerView.this.seekRangeStartMs = seekRangeStartMs;
            PlayerControllerView.this.seekRangeEndMs = seekRangeEndMs;

            // detect the stream type
            PlayerController pc;
            // The stream type is re-read from the controller on every range change; with no live
            // controller the stream counts as not live.
            if (controllerRef != null) {
                pc = controllerRef.get();
            } else {
                pc = null;
            }
            isLiveStream = pc != null && pc.isLive();
        }

        @Override
        public void onPlaybackPositionChanged(long playbackPositionMs) {
            // The callback's position argument is not used. Position and duration are both taken
            // from the controller, because updatePlaybackPosition needs them together.
            if (!trackingSeekBar && controllerRef != null && controllerRef.get() != null) {
                PlayerController controller = controllerRef.get();
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
            }
        }
    };

    /**
     * Tracks ad playback: the controls are disabled and hidden when an ad starts, and they come
     * back only if they were showing before.
     */
    private AdInterface.Listener adListener = new AdInterface.Listener() {
        // Whether the controls were visible when the ad began; read on completion to decide
        // whether to show them again.
        private boolean wasVisible;

        @Override
        public void onAdStarted(@NonNull Ad ad) {
            // disable ui until ad is completed
            setEnabled(false);
            if (visibilityController != null) {
                wasVisible = visibilityController.isVisible();
                visibilityController.hide(false);
            }
        }

        @Override
        public void onAdPlaybackPositionChanged(long playbackPositionMs) {
        }

        @Override
        public void onAdCompleted() {
            // re-enable ui after ad has been completed.
            setEnabled(true);
            if (visibilityController != null) {
                if (wasVisible) {
                    // Restored with userInteraction false, and focus moves back to play/pause.
                    showControlsAndFocus(false);
                }
            }
        }
    };

    /**
     * Shows the controls through the visibility controller and moves focus to play/pause, so D-pad
     * navigation starts there. Callers pass true when a user action caused the show.
     */
    public void showControlsAndFocus(boolean userInteraction) {
        visibilityController.show(userInteraction);
        if (playPause != null) {
            playPause.requestFocus();
        }
    }

    /**
     * Labels subtitle entries in the selection dialog. A null entry stands for the option that
     * turns subtitles off, and extended info adds the MIME type after a comma.
     */
    private Converter<SubtitleTrack, String> subtitleTrackConverter = new Converter<SubtitleTrack, String>() {
        @Override
        @Nullable
        public String convert(@Nullable SubtitleTrack source) {
            if (source == null) {
                return "Disable";
            }
            return showExtendedTrackInfo ? source.getLabel() + ", " + source.getMimeType() : source.getLabel();
        }
    };

    /**
     * Labels quality entries, where null is the automatic choice. With extended info and a
     * positive bitrate, the bitrate divided by 1000 is appended as kbps after an "@".
     */
    private Converter<VideoTrackQuality, String> videoTrackConverter = new Converter<VideoTrackQuality, String>() {
        @Override
        @Nullable
        public String convert(@Nullable VideoTrackQuality source) {
            if (source == null) {
                return "Auto";
            }
            if (source.getBitrate() > 0 && showExtendedTrackInfo) {
                return source.getLabel() + " @ " + source.getBitrate() / 1000 + "kbps";
            }
            return source.getLabel();
        }
    };

    /**
     * Labels audio entries. Without extended info only the track label is used. With it, the label
     * joins with ", " whichever of these parts are present: name, display language, codec name (or
     * the MIME type when there is no codecs string), and bitrate in bps. If none are present the
     * result is null.
     */
    private Converter<AudioTrack, String> audioTrackConverter = new Converter<AudioTrack, String>() {
        @Override
        @Nullable
        public String convert(@Nullable AudioTrack source) {
            if (source == null) {
                return "Disable";
            }
            String label = null;
            if (showExtendedTrackInfo) {
                if (source.getName() != null) {
                    label = source.getName();
                }
                if (source.getLanguage() != null) {
                    // The language tag is turned into a Locale so that getDisplayLanguage can name
                    // it in the device's default locale.
                    Locale locale = LanguageUtils.fromString(source.getLanguage());
                    if (label != null) {
                        label += ", " + locale.getDisplayLanguage();
                    } else {
                        label = locale.getDisplayLanguage();
                    }
                }
                if (source.getCodecs() != null) {
                    if (label != null) {
                        label += ", " + Codecs.getCodecName(source.getCodecs());
                    } else {
                        label = Codecs.getCodecName(source.getCodecs());
                    }
                } else {
                    String mimeType = source.getMimeType();
                    if (mimeType != null && !mimeType.isEmpty()) {
                        if (label != null) {
                            label += ", " + mimeType;
                        } else {
                            label = mimeType;
                        }
                    }
                }
                if (source.getBitrate() > 0) {
                    if (label != null) {
                        label += ", " + String.valueOf(source.getBitrate()) + " bps";
                    } else {
                        label = String.valueOf(source.getBitrate()) + " bps";
                    }
                }
            } else {
                label = source.getLabel();
            }
            return label;
        }
    };

    private Converter<Integer, String> scalingModeConverter = new ScalingModeSelectionDialogFragment.ScalingModeConverter();
    /**
     * Read from the toggle_visibility attribute and passed to DefaultVisibilityController in bind,
     * so it only takes effect once a player view is bound.
     */
    private boolean enableTouchToggle = true;

    public PlayerControllerView(Context context) {
        this(context, null);
    }

    public PlayerControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the XML attributes only when attrs is present; otherwise no setter is called on the
     * visibility controller. The layout is inflated last, after the layout id attribute has been
     * read.
     */
    public PlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DefaultVisibilityController defaultVisibilityController = new DefaultVisibilityController(this);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.PlayerControllerView, 0, 0);

            controllerLayoutId = a.getResourceId(R.styleable.PlayerControllerView_controller_layout_id, R.layout.cl_player_controller_view);
            this.enableTouchToggle = a.getBoolean(R.styleable.PlayerControllerView_toggle_visibility, true);
            defaultVisibilityController.setAutoHideEnabled(a.getBoolean(R.styleable.PlayerControllerView_auto_hide, true));
            // Defaults used when an attribute is absent: 5000 ms before auto-hide and a 200 ms
            // animation.
            defaultVisibilityController.setAutoHideDelayMs(a.getInt(R.styleable.PlayerControllerView_auto_hide_delay, 5000));
            defaultVisibilityController.setAnimationDurationMs(a.getInt(R.styleable.PlayerControllerView_animation_duration, 200));
            defaultVisibilityController.setAnimationEnabled(a.getBoolean(R.styleable.PlayerControllerView_animation_enabled, true));
            defaultVisibilityController.setViewPosition(a.getInt(R.styleable.PlayerControllerView_animation_view_position, 80));
        }

        setVisibilityController(defaultVisibilityController);
        initializeViews(context);
    }

    /**
     * Ignores null and listeners that are already registered, so each listener gets one call per
     * event.
     */
    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    protected void fireVisibilityChangedEvent(int visibility) {
        for (Listener listener : listeners) {
            listener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Listeners are notified only on a real change; setting the same visibility again sends
     * nothing.
     */
    @Override
    public void setVisibility(int visibility) {
        int oldValue = getVisibility();
        super.setVisibility(visibility);
        if (oldValue != visibility) {
            fireVisibilityChangedEvent(visibility);
        }
    }

    /**
     * Defines the layout to be used as controls. Views of this layout are looked up
     * by the following IDs, each of them is optional:
     * <ul>
     * <li>playPause: {@code R.id.presto_play_pause_button}</li>
     * <li>rewind: {@code R.id.presto_rewind_button}</li>
     * <li>forward: {@code R.id.presto_fastforward_button}</li>
     * <li>skipForward: {@code R.id.presto_skip_forward_button}</li>
     * <li>skipBackward: {@code R.id.presto_skip_back_button}</li>
     * <li>seekBar: {@code R.id.presto_seek_bar}</li>
     * <li>currentTime: {@code R.id.presto_current_time}</li>
     * <li>totalTime: {@code R.id.presto_total_time}</li>
     * <li>settingsVideoQuality: {@code R.id.presto_select_video_button}</li>
     * <li>settingsAudioTracks: {@code R.id.presto_select_audio_button}</li>
     * <li>settingsSubtitleTracks: {@code R.id.presto_select_subtitle_button}</li>
     * <li>settingsScale: {@code R.id.presto_select_scale_button}</li>
     * <li>speedTextField: {@code R.id.presto_playback_speed_text}</li>
     * <li>next: {@code R.id.presto_next_button}</li>
     * <li>previous: {@code R.id.presto_previous_button}</li>
     * </ul>
     *
     * @param controllerLayoutId The id of the layout to be inflated.
     */
    public void setControllerLayoutId(@LayoutRes int controllerLayoutId) {
        // Re-inflates at once and replaces every child. The new controls start disabled and stay
        // that way until the next state callback or setEnabled call.
        this.controllerLayoutId = controllerLayoutId;
        initializeViews(getContext());
        requestLayout();
    }

    /**
     * Set the step for skipping forward in ms.
     *
     * @param increaseMs the number ms to increase.
     */
    public void setSkipIncreaseMs(int increaseMs) {
        // Takes effect on the next skip; the value is multiplied by 1000 to get microseconds.
        this.skipIncreaseMs = increaseMs;
    }

    /**
     * Set the step for skipping backward in ms.
     *
     * @param decreaseMs the number ms to decrease.
     */
    public void setSkipDecreaseMs(int decreaseMs) {
        this.skipDecreaseMs = decreaseMs;
    }

    /**
     * Assign a custom subtitle track converter.
     * Use this if you want more control over what information is displayed in the subtitle selection dialog.
     *
     * @param subtitleTrackConverter to be used to generate the label for a subtitle track entry
     */
    public void setSubtitleTrackConverter(@NonNull Converter<SubtitleTrack, String> subtitleTrackConverter) {
        this.subtitleTrackConverter = subtitleTrackConverter;
    }

    /**
     * Assign a custom video track converter.
     * Use this if you want more control over what information is displayed in the video selection dialog.
     *
     * @param videoTrackConverter to be used to generate the label for a video track entry
     */
    public void setVideoTrackConverter(@NonNull Converter<VideoTrackQuality, String> videoTrackConverter) {
        this.videoTrackConverter = videoTrackConverter;
    }

    /**
     * Assign a custom audio track converter.
     * Use this if you want more control over what information is displayed in the audio selection dialog.
     *
     * @param audioTrackConverter to be used to generate the label for an audio track entry
     */
    public void setAudioTrackConverter(Converter<AudioTrack, String> audioTrackConverter) {
        this.audioTrackConverter = audioTrackConverter;
    }

    /**
     * Assign a custom scaling mode converter.
     * Use this if you want more control over what information is displayed in the scaling mode selection dialog.
     *
     * @param scalingModeConverter to be used to generate the label for a scaling mode entry
     */
    public void setScalingModeConverter(Converter<Integer, String> scalingModeConverter) {
        this.scalingModeConverter = scalingModeConverter;
    }

    /**
     * Show some additional information (like codecs, or bitrate) for audio or video tracks in the audio and video
     * selection dialogs.
     * For more control over the exact information shown use the individual converters.
     *
     * @param showExtendedTrackInfo if set to {@code true}, extended information about the track will be shown
     * @see #setVideoTrackConverter(com.branovex.utils.Converter)
     * @see #setAudioTrackConverter(com.branovex.utils.Converter)
     */
    public void showExtendedTrackInfo(boolean showExtendedTrackInfo) {
        // This affects only the default converters; converters set through the setters cannot see
        // this private flag.
        this.showExtendedTrackInfo = showExtendedTrackInfo;
    }

    /**
     * If set to {@code true}, the subtitle
     * margins will get animated by the translation (see {@link #setTranslationY(float)}.
     *
     * @param animateSubtitleMargins if set to {@code true}, subtitle margins will get animated
     */
    public void setAnimateSubtitleMargins(boolean animateSubtitleMargins) {
        this.animateSubtitleMargins = animateSubtitleMargins;
    }

    public VisibilityController getVisibilityController() {
        return visibilityController;
    }

    /**
     * See details about using custom visibility controllers {@link VisibilityController}.
     *
     * @param visibilityController to customize the visibility control logic.
     */
    public void setVisibilityController(@NonNull VisibilityController visibilityController) {
        // bind set up the touch toggle on the previous controller only if it was a
        // DefaultVisibilityController, so replacing the controller after bind does not carry that
        // wiring over.
        this.visibilityController = visibilityController;
    }

    /**
     * Rebuilds the children from controllerLayoutId and looks up every control again by id. An id
     * missing from the layout leaves that field null, and later code checks each field before use.
     */
    protected void initializeViews(Context context) {
        // Clears any earlier inflation, so calling this again swaps layouts instead of stacking
        // them.
        removeAllViews();
        inflate(context, controllerLayoutId, this);
        currentTime = (TextView) findViewById(R.id.presto_current_time);
        totalTime = (TextView) findViewById(R.id.presto_total_time);
        seekBar = (SeekBar) findViewById(R.id.presto_seek_bar);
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
        speedTextField = (TextView) findViewById(R.id.presto_playback_speed_text);

        // Only ImageView controls are tinted; other view types keep their own look.
        applyColorState(rewind, forward, skipForward, skipBackward, playPause, next, previous, settingsAudioTracks,
                settingsVideoQuality, settingsSubtitleTracks, settingsScale);

        // The time labels and seek bar are kept out of focus, so D-pad navigation moves between
        // buttons.
        if (currentTime != null) {
            currentTime.setFocusable(false);
            currentTime.setFocusableInTouchMode(false);
        }
        if (totalTime != null) {
            totalTime.setFocusable(false);
            totalTime.setFocusableInTouchMode(false);
        }
        if (seekBar != null) {
            seekBar.setFocusable(false);
            seekBar.setFocusableInTouchMode(false);
        }

        // Each found button sends its clicks to onClick, which dispatches on the view id.
        attachClickListener(playPause, rewind, forward, skipBackward, skipForward, settingsAudioTracks,
                settingsVideoQuality, settingsSubtitleTracks, settingsScale);

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        // Controls start disabled; updateStateAndPosition enables them once the player reports
        // Playing, or Pausing outside an ad.
        setEnabled(false);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // eat all clicks
            }
        });
    }

    /**
     * Clears the previous weak reference before wrapping the new one. Passing null wraps null,
     * which every use treats as no listener.
     */
    public void setSeekBarListener(@Nullable SeekBarListener seekBarListener) {
        if (this.seekBarListener != null) {
            this.seekBarListener.clear();
        }
        this.seekBarListener = new WeakReference<>(seekBarListener);
    }

    /**
     * Uses the controller owned by the player view and keeps the view for dialogs and touch
     * toggling.
     */
    public void bind(@NonNull IPlayerView playerView) {
        bind(playerView.getPlayerController(), playerView);
    }

    /**
     * Without a player view, dialogs open only if the context is a PlayerViewProvider.
     */
    public void bind(@NonNull PlayerController playerController) {
        bind(playerController, null);
    }

    public void bind(@NonNull PlayerController playerController, @Nullable IPlayerView playerView) {
        // The seek bar listener is the app's, not the player's, so it is set again after unbind.
        SeekBarListener listener = seekBarListener != null ? seekBarListener.get() : null;
        // Detaches from any earlier controller first, so its listeners are not left registered.
        unbind();
        if (listener != null) {
            setSeekBarListener(listener);
        }

        controllerRef = new WeakReference<>(playerController);
        // get() returns the object here, because the playerController parameter still holds it
        // strongly.
        controllerRef.get().addPlayerListener(playerListener);

        if (playerView != null) {
            viewRef = new WeakReference<>(playerView);
            // Touch toggling is wired only for the default visibility controller; a custom
            // controller has to handle touches itself.
            if (getVisibilityController() instanceof DefaultVisibilityController) {
                DefaultVisibilityController vc = (DefaultVisibilityController) getVisibilityController();
                vc.setEnableTouchEvents(playerView.getRootView(), this.enableTouchToggle);
            }
        }

        // The ad listener is attached only if the controller has an ad controller at bind time.
        if (playerController.getAdController() != null) {
            playerController.getAdController().addListener(adListener);
        }

        // Syncs buttons, labels and the speed display with the player's current state straight
        // away, without waiting for the next callback.
        updateStateAndPosition(playerController.getPlayerState(), playerController);
        showSpeed(playerController.getSpeed());
    }

    /**
     * Removing the listeners needs the live controller; if it was already collected, there is
     * nothing to remove. The references are cleared but kept non-null.
     */
    public void unbind() {
        if (controllerRef != null && controllerRef.get() != null) {
            PlayerController playerController = controllerRef.get();
            playerController.removePlayerListener(playerListener);
            if (playerController.getAdController() != null) {
                playerController.getAdController().removeListener(adListener);
            }
        }
        if (controllerRef != null) {
            controllerRef.clear();
        }
        if (viewRef != null) {
            viewRef.clear();
        }
        // After a plain unbind, setSeekBarListener must be called again to receive scrub
        // callbacks.
        if (seekBarListener != null) {
            seekBarListener.clear();
        }
    }

    /**
     * A context that implements PlayerViewProvider takes precedence over the view given to bind.
     */
    @Nullable
    protected IPlayerView getPlayerView() {
        if (getContext() instanceof PlayerViewProvider) {
            return ((PlayerViewProvider) getContext()).getPlayerView();
        }
        if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    /**
     * Returns null when the context is not an Activity, such as a ContextWrapper around one; each
     * dialog method then logs an error and returns.
     */
    @Nullable
    protected FragmentManager getFragmentManager() {
        try {
            return ((Activity) getContext()).getFragmentManager();
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * Maps each player state to the play/pause selected flag, the enabled state of the controls
     * and a refresh of the time display. currentPlayerState is updated before the switch because
     * updatePlaybackPosition reads it.
     */
    private void updateStateAndPosition(@NonNull PlayerController.State state, PlayerController controller) {
        PlayerController.State lastState = currentPlayerState;
        currentPlayerState = state;
        switch (state) {
            case Playing:
                // playPause is unselected while playing and selected in Pausing and Finished, so a
                // selector drawable can switch icons on that flag.
                if (playPause != null) {
                    playPause.setSelected(false);
                }
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                setEnabled(true);
                break;
            case Pausing:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                // While paused inside an ad the controls stay disabled, in line with the ad
                // listener.
                AdController adController = controller.getAdController();
                boolean isInAdView = adController != null && adController.isInAdView();
                setEnabled(!isInAdView);
                break;
            case Buffering:
                // Controls are enabled only if the previous state was not Buffering, Idle or
                // Preparing. For example, Playing then Buffering enables them, while Preparing
                // then Buffering, or two Buffering reports in a row, disables them.
                updatePlaybackPosition(controller.getPosition(), controller.getDuration());
                // looks like we are currently playing back. Enable controls if we got there
                setEnabled(lastState != null && lastState != PlayerController.State.Buffering
                        && lastState != PlayerController.State.Idle && lastState != PlayerController.State.Preparing);
                break;
            case Idle:
                setEnabled(false);
                break;
            case Preparing:
                setEnabled(false);
                break;
            // Finished does not call setEnabled, so the controls keep their previous enabled
            // state.
            case Finished:
                if (playPause != null) {
                    playPause.setSelected(true);
                }
                // no need to update time cause it has not changed
                break;
        }
    }

    /**
     * Wraps each ImageView drawable with DrawableCompat so the tint list applies across platform
     * versions, then puts the wrapped drawable back on the view.
     */
    protected void applyColorState(View... views) {
        final ColorStateList stateColors = getResources().getColorStateList(colorStateList);
        for (View view : views) {
            if (view != null && view instanceof ImageView) {
                ImageView iv = (ImageView) view;
                Drawable wrapped = DrawableCompat.wrap(iv.getDrawable());
                DrawableCompat.setTintList(wrapped, stateColors);
                iv.setImageDrawable(wrapped);
            }
        }
    }

    protected void attachClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Sets enabled and focusable together on every control, so D-pad focus skips disabled buttons.
     * With a bound controller, track buttons are also disabled when there is nothing to choose:
     * audio and subtitles need at least one track, and video quality needs more than one. With no
     * controller they follow the flag alone.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        PlayerController pc = null;
        if (controllerRef != null) {
            pc = controllerRef.get();
        }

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
            settingsAudioTracks.setEnabled(enabled & (pc == null || pc.getAudioTracks().size() > 0));
            settingsAudioTracks.setFocusable(enabled & (pc == null || pc.getAudioTracks().size() > 0));
        }
        if (settingsVideoQuality != null) {
            settingsVideoQuality.setEnabled(enabled & (pc == null || pc.getVideoQualities().size() > 1));
            settingsVideoQuality.setFocusable(enabled & (pc == null || pc.getVideoQualities().size() > 1));
        }
        if (settingsSubtitleTracks != null) {
            settingsSubtitleTracks.setEnabled(enabled & (pc == null || pc.getSubtitleTracks().size() > 0));
            settingsSubtitleTracks.setFocusable(enabled & (pc == null || pc.getSubtitleTracks().size() > 0));
        }
        if (settingsScale != null) {
            settingsScale.setEnabled(enabled);
            settingsScale.setFocusable(enabled);
        }
        // Only the seek bar's enabled state changes here; initializeViews keeps it unfocusable.
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    /**
     * Marks the whole key dispatch as an interaction on the visibility controller, and shows the
     * controls as a user action whenever the key was consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        this.visibilityController.interactionStarted();
        // Media keys are tried first, and only keys they do not consume reach normal view
        // dispatch, such as focus movement.
        boolean handled = dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
        if (handled) {
            this.visibilityController.show(true);
        }
        this.visibilityController.interactionStopped();
        return handled;
    }

    /**
     * Called to process media key events.
     * Returns {@code false} for any key event that is not handled.
     * <p/>
     * We explicitly include a couple keys to show the player controls.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // Without a live controller no key is consumed here, so normal dispatch still handles it.
        if (controllerRef == null || controllerRef.get() == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // Only key-down events act; the matching key-up returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            PlayerController pc = this.controllerRef.get();
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    togglePlayPause(pc);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    pc.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    pc.pause();
                    return true;
                // Rewind and fast-forward keys change the playback speed instead of seeking.
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    decreaseSpeed(pc);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    increaseSpeed(pc);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                    showAudioSelection();
                    return true;
                case KeyEvent.KEYCODE_CAPTIONS:
                    showSubtitleSelection();
                    return true;
                // Up and down are consumed only to reveal hidden controls; once the controls are
                // visible these keys go on to regular focus navigation.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (!this.visibilityController.isVisible()) {
                        this.showControlsAndFocus(true);
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Does nothing without a live controller. It dispatches on the clicked view's id, so a custom
     * layout must use the documented ids for a button to act.
     */
    public void onClick(View v) {
        if (controllerRef == null || controllerRef.get() == null) {
            return;
        }
        visibilityController.interactionStarted();
        PlayerController pc = controllerRef.get();

        int id = v.getId();
        if (id == R.id.presto_play_pause_button) {
            togglePlayPause(pc);
        } else if (id == R.id.presto_skip_back_button) {
            seekBackward(pc);
        } else if (id == R.id.presto_skip_forward_button) {
            seekForward(pc);
        } else if (id == R.id.presto_fastforward_button) {
            increaseSpeed(pc);
        } else if (id == R.id.presto_rewind_button) {
            decreaseSpeed(pc);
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
     * Animate subtitles based on the vertical controller translation.
     * <p/>
     * sets a bottom margin based on the distance to the bottom
     *
     * @param translationY the amount to translate on the y axis
     */
    @Override
    public void setTranslationY(float translationY) {
        // Moves the subtitles with the controls by rebuilding the current style with only the
        // bottom margin changed. The margin is minus half of (height + 100 − translation). For a
        // height of 200, a translation of 0 gives −150 and a translation of 300 gives 0.
        if (animateSubtitleMargins && controllerRef != null) {
            PlayerController pc = controllerRef.get();
            if (pc != null) {
                SubtitlesStyle subtitlesStyle = pc.getSubtitlesStyle();
                if (subtitlesStyle != null) {
                    int bottomMargin = -(getHeight() + 100 - (int) translationY) / 2;
                    pc.setSubtitlesStyle(SubtitlesStyle.Builder.create(subtitlesStyle).bottomMargin(bottomMargin).get());
                }
            }
        }

        super.setTranslationY(translationY);
    }

    /**
     * Show the default subtitle selection from the player.
     */
    public void showSubtitleSelection() {
        // Each dialog method needs both a player view and a fragment manager; if either is missing
        // it logs an error and opens nothing.
        IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }

        SubtitleSelectionDialogFragment dialogFragment = SubtitleSelectionDialogFragment.newInstance(
                playerView,
                getResources().getString(R.string.presto_controls_subtitle_selection_dialog_title),
                true, subtitleTrackConverter
        );
        dialogFragment.show(fragmentManager, "select_subtitle");
    }

    /**
     * Show the default video quality selection for the player.
     */
    public void showVideoQualitySelection() {
        IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }

        // The quality dialog opens only when a video track exists; otherwise nothing happens and
        // nothing is logged.
        VideoTrack videoTrack = playerView.getPlayerController().getVideoTrack();
        if (videoTrack != null) {
            DialogFragment dialogFragment = VideoQualitySelectionDialogFragment.newInstance(
                    playerView,
                    getResources().getString(R.string.presto_controls_quality_selection_dialog_title),
                    true, videoTrackConverter);
            dialogFragment.show(fragmentManager, "qualities");
        }
    }

    /**
     * Show the default audio track selection for the player.
     */
    public void showAudioSelection() {
        IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }
        // Exceptions while building or showing the audio dialog are logged with their stack trace
        // and not rethrown.
        try {
            AudioTrackSelectionDialogFragment dialogFragment = AudioTrackSelectionDialogFragment.newInstance(
                    playerView,
                    getResources().getString(R.string.presto_controls_language_selection_dialog_title),
                    true,
                    true, audioTrackConverter);
            dialogFragment.show(fragmentManager, "select_audio");
        } catch (Exception ex) {
            Log.e(TAG, "Error while preparing audio selection dialog: " + ex.getMessage(), ex);
        }
    }

    /**
     * Show the default scaling mode selection to the user.
     */
    public void showScaleSelection() {
        IPlayerView playerView = getPlayerView();
        if (playerView == null) {
            Log.e(TAG, "Unable to resolve the Player View. Default dialogs can not be used!");
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Log.e(TAG, "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            return;
        }

        ScalingModeSelectionDialogFragment dialogFragment = ScalingModeSelectionDialogFragment.newInstance(
                playerView,
                getResources().getString(R.string.presto_controls_scaling_selection_dialog_title),
                scalingModeConverter);
        dialogFragment.show(fragmentManager, "select_scale");
    }

    /**
     * Works in microseconds. For example, a position of 30,000,000 plus a 10000 ms step gives
     * 40,000,000. The seek happens only if that is below the range end (ms × 1000) or, with no
     * range, below the duration; a skip past the end is dropped, not clamped.
     */
    private void seekForward(PlayerController controller) {
        if (controller != null) {
            long positionUs = controller.getPosition();
            positionUs += skipIncreaseMs * 1000;
            if (positionUs < (seekRangeEndMs >= 0 ? seekRangeEndMs * 1000 : controller.getDuration())) {
                controller.setPosition(positionUs);
            }
        }
    }

    /**
     * Mirrors seekForward. A position of 5,000,000 minus 10,000,000 gives −5,000,000, which is
     * below 0 (or below the range start), so no seek happens; the step is not clamped to the
     * start.
     */
    private void seekBackward(PlayerController controller) {
        if (controller != null) {
            long positionUs = controller.getPosition();
            positionUs -= skipDecreaseMs * 1000;
            if (positionUs >= (seekRangeStartMs >= 0 ? seekRangeStartMs * 1000 : 0)) {
                controller.setPosition(positionUs);
            }
        }
    }

    /**
     * Raises the speed by one from 1x upward (1 → 2 → 3), with no limit applied here. A speed
     * below 1 is set again unchanged.
     */
    private void increaseSpeed(PlayerController controller) {
        if (controller != null) {
            float speed = controller.getSpeed();
            if (speed >= 1) {
                speed += 1f;
            }
            controller.setSpeed(speed);
            showSpeed(speed);
        }

    }

    /**
     * Lowers the speed by one but not below 1: 3 → 2 and 1.5 → 1. Speeds at or below 1 are left as
     * they are.
     */
    private void decreaseSpeed(PlayerController controller) {
        if (controller != null) {
            float speed = controller.getSpeed();
            if (speed > 1) {
                speed = Math.max(1, speed - 1f);
            }
            controller.setSpeed(speed);
            showSpeed(speed);
        }
    }

    /**
     * At normal speed the label is hidden; other speeds show as a whole number followed by x, so
     * 2.0 gives "2x". INVISIBLE keeps the label's layout space.
     */
    private void showSpeed(float speed) {
        if (speedTextField != null) {
            if (speed == 1) {
                speedTextField.setText("");
                speedTextField.setVisibility(INVISIBLE);
            } else {
                speedTextField.setVisibility(VISIBLE);
                speedTextField.setText(String.format(Locale.ENGLISH, "%.0fx", speed));
            }
        }
    }

    /**
     * A finished stream is rewound to position 0 before play is called.
     */
    private void togglePlayPause(PlayerController pc) {
        if (pc.isPlaying()) {
            pc.pause();
        } else {
            if (pc.getPlayerState() == PlayerController.State.Finished) {
                pc.setPosition(0);
            }
            pc.play();
        }
    }

    /**
     * Writes the time labels and seek-bar progress. Labels show whole seconds and truncate, so
     * 90,500,000 µs shows as 90 s. Buffering leaves the labels untouched, and Idle and Preparing
     * show placeholder text.
     */
    @SuppressLint("SetTextI18n")
    private void updatePlaybackPosition(long position, long durationUs) {
        if (currentPlayerState == PlayerController.State.Playing
                || currentPlayerState == PlayerController.State.Pausing
                || currentPlayerState == PlayerController.State.Finished) {
            long durationS = TimeUnit.SECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
            long positionS = TimeUnit.SECONDS.convert(position, TimeUnit.MICROSECONDS);
            if (currentTime != null) {
                currentTime.setText(StringUtils.stringForTime((int) positionS, true));
            }
            if (totalTime != null) {
                totalTime.setText((isLiveStream ? "Live " : "")
                        + StringUtils.stringForTime((int) durationS, true));
            }
        } else if (currentPlayerState == PlayerController.State.Preparing
                || currentPlayerState == PlayerController.State.Idle) {
            String defaultText = getResources().getString(R.string.presto_controls_text_unknown_time);
            if (totalTime != null) {
                totalTime.setText(defaultText);
            }
            if (currentTime != null) {
                currentTime.setText(defaultText);
            }
        }

        // The bar moves only when there is a duration or a seek range to measure against, and
        // never during a drag.
        if (seekBar != null && !trackingSeekBar && (durationUs > 0 || seekRangeEndMs > 0)) {
            float ratio;
            // For on-demand content the ratio is position over duration: 150,000,000 of
            // 600,000,000 is 0.25, which gives progress 250 on a bar with max 1000. Pre-buffered
            // time sets the secondary progress the same way.
            if (durationUs > 0) {
                ratio = position / ((float) durationUs);
                if (controllerRef != null) {
                    PlayerController playerController = controllerRef.get();
                    long bufferPosition = playerController.getPreBufferTime();
                    if (bufferPosition > 0) {
                        float bufferRatio = bufferPosition / ((float) durationUs);
                        int secondaryProgressPosition = (int) (seekBar.getMax() * bufferRatio);
                        seekBar.setSecondaryProgress(secondaryProgressPosition);
                    }
                }
            } else {
                // Without a duration, the position is placed inside the seek window: a 0–120000 ms
                // window and a position of 60,000,000 µs give a ratio of 0.5.
                long seekRangeUs = (seekRangeEndMs - seekRangeStartMs) * 1000;
                ratio = ((position - (seekRangeStartMs * 1000)) / ((float) seekRangeUs));
            }
            // Rounded up, so any nonzero ratio moves the bar at least one step.
            int progressPosition = (int) Math.ceil(seekBar.getMax() * ratio);
            seekBar.setProgress(progressPosition);
        }
    }

    /**
     * Only user drags act here. The setProgress calls from updatePlaybackPosition arrive with
     * fromUser false and are ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (controllerRef == null || controllerRef.get() == null) {
            return;
        }
        if (fromUser) {
            PlayerController controller = controllerRef.get();
            long durationUs = controller.getDuration();
            if (durationUs > 0 || seekRangeEndMs > 0) {
                // The inverse of updatePlaybackPosition: progress 250 of 1000 with a 600,000,000
                // µs duration gives 150,000,000 µs. With a 1000–121000 ms window it gives (1000 +
                // 30000) × 1000 = 31,000,000 µs.
                double ratio = progress / (double) seekBar.getMax();

                if (durationUs > 0) {
                    seekToPosition = (long) (ratio * durationUs);
                } else {
                    seekToPosition = (seekRangeStartMs + (long) ((seekRangeEndMs - seekRangeStartMs) * ratio)) * 1000;
                }

                // The labels follow the finger, while the player seeks only on release.
                updatePlaybackPosition(seekToPosition, durationUs);
                if (seekBarListener != null && seekBarListener.get() != null) {
                    seekBarListener.get().onSeekbarScrubbed(seekToPosition, progress / ((double) seekBar.getMax()));
                }
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set before any fromUser progress arrives, so player-driven updates of the bar are
        // blocked for the whole drag.
        trackingSeekBar = true;
        this.visibilityController.interactionStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the flag, then seeks once to the last scrubbed position before notifying the
        // listener.
        trackingSeekBar = false;
        if (controllerRef != null && controllerRef.get() != null) {
            controllerRef.get().setPosition(seekToPosition);
        }
        this.visibilityController.interactionStopped();
        if (seekBarListener != null && seekBarListener.get() != null) {
            seekBarListener.get().onSeekbarReleased();
        }
    }

    /**
     * Lets callers reach any child of the inflated layout by id, including views this class does
     * not track.
     */
    public View find(int id) {
        return findViewById(id);
    }

    /**
     * Called for each real change of this view's visibility made through setVisibility.
     */
    public interface Listener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * positionUs is the scrub target in microseconds and ratio is the progress fraction from 0 to
     * 1. onSeekbarReleased comes after the seek has been requested.
     */
    public interface SeekBarListener {
        void onSeekbarScrubbed(long positionUs, double ratio);
        void onSeekbarReleased();
    }
}
