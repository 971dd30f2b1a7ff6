/*
 * Builds a debug settings screen of sliders, a range slider pair, switches and a spinner that read
 * and write playback, ABR, buffering and bandwidth-estimator tuning values in one private
 * SharedPreferences file. onAttach opens the file, and onCreateView creates each control with a
 * fluent builder, then places it with below, bottom or rightOf, pinned under the view id of the
 * control before it. Placing a control runs its setup, which loads the persisted value, attaches a
 * listener that writes every later change back, and registers it for reset. The Reset button
 * clears the whole file and has every registered control reload its default.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.branovex.sdk.debug.R;
import com.branovex.utils.StringUtils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Holds no setting values itself; the values live in SharedPreferences, and the inner
 * configuration classes only mirror them in views and convert between slider units and stored
 * units.
 */
public class PlayerSettingsFragment extends Fragment {

    /**
     * Set in onAttach and handed to every configuration object built in onCreateView, so it must
     * be non-null before the view is created; the fragment lifecycle guarantees that order.
     */
    private SharedPreferences store;
    /**
     * Name of the SharedPreferences file opened with MODE_PRIVATE; every key below is stored in
     * this one file.
     */
    public static final String PREFS_STORE_NAME = "CL-ABR-SETTINGS";

    /**
     * Rate-limiting, we DO clear this value.
     */
    public static final String PREFS_KEY_RATELIMIT = "RATELIMIT";

    /**
     * Initial bandwidth estimate in bits per second.
     */
    public static final String PREFS_KEY_INITIAL_BANDWIDTH = "INITIAL_BANDWIDTH";

    /**
     * Minimum buffer duration before switching up, in milliseconds.
     */
    public static final String PREFS_KEY_MIN_INCREASE = "PREFS_KEY_MIN_INCREASE";

    /**
     * Maximum buffer duration before switching down, in milliseconds.
     */
    public static final String PREFS_KEY_MAX_DECREASE = "PREFS_KEY_MAX_DECREASE";

    /**
     * Fraction of the estimated bandwidth used for ABR.
     */
    public static final String PREFS_KEY_BANDWIDTH_FRACTION = "PREFS_KEY_BANDWIDTH_FRACTION";

    /**
     * Download time factor.
     */
    public static final String PREFS_KEY_DOWNLOAD_TIME_FACTOR = "PREFS_KEY_DOWNLOAD_TIME_FACTOR";

    /**
     * This is the retain buffer.
     */
    public static final String PREFS_KEY_RETAIN = "PREFS_KEY_RETAIN";

    /**
     * This is the safe buffer size.
     */
    public static final String PREFS_KEY_SAFE_BUFFER = "PREFS_KEY_SAFE_BUFFER";

    /**
     * This is the ABR algorithm name.
     */
    public static final String PREFS_KEY_ALGO = "PREFS_KEY_ALGO";

    /**
     * Buffer-size in bytes
     */
    public static final String PREFS_KEY_BUFFER_SIZE_BYTES = "PREFS_KEY_BUFFER_SIZE_BYTES";

    /**
     * Minimum buffer time in milliseconds
     */
    public static final String PREFS_KEY_BUFFER_SIZE_MIN_TIME = "PREFS_KEY_BUFFER_SIZE_MIN_TIME";

    /**
     * Maximum buffer time in milliseconds
     */
    public static final String PREFS_KEY_BUFFER_SIZE_MAX_TIME = "PREFS_KEY_BUFFER_SIZE_MAX_TIME";

    /**
     * Boolean written by the "Drain while charging" switch, read with a default of false.
     */
    public static final String PREFS_DRAIN_WHILE_CHARGING = "PREFS_DRAIN_WHILE_CHARGING";

    /**
     * Boolean written by the "Time over Memory" switch, read with a default of false.
     */
    public static final String PREFS_TIME_OVER_MEMORY = "PREFS_TIME_OVER_MEMORY";

    /**
     * Stored with putInt in milliseconds; the start-buffer loader falls back to 2500 and the
     * restart-buffer loader to 5000.
     */
    public static final String PREFS_MIN_START_BUFFER = "PREFS_MIN_START_BUFFER";
    public static final String PREFS_MIN_RESTART_BUFFER = "PREFS_MIN_RESTART_BUFFER";

    /**
     * Stored as a long in milliseconds although the slider edits whole seconds from 0 to 30, e.g.
     * 12 on the slider is saved as 12000.
     */
    public static final String PREFS_BACK_BUFFER_DURATION = "PREFS_BACK_BUFFER_DURATION";

    /**
     * Both clip keys hold longs in milliseconds converted from the range slider's whole seconds,
     * e.g. 90 becomes 90000 and reads back as 90000 / 1000 = 90.
     */
    public static final String PREFS_CLIP_START = "PREFS_CLIP_START";
    public static final String PREFS_CLIP_END = "PREFS_CLIP_END";


    /**
     * Evaluate to 500 * 1024 = 512,000 and 25000 * 1000 = 25,000,000; both products are computed
     * as int and then widened to long, and both fit in int range.
     */
    public static final long MIN_RATE_LIMIT_BPS = 500 * 1024;
    public static final long MAX_RATE_LIMIT_BPS = 25000 * 1000;

    /**
     * Stored with putInt, slider range 0 to 20000 in steps of 500, read with a default of 2000.
     */
    public static final String PREFS_PERCENTILE_WEIGHT = "PREFS_PERCENTILE_WEIGHT";
    /**
     * Float from 0.00 to 1.00, saved as slider value / 100, e.g. 20 on the slider becomes 0.2,
     * which is also the read default.
     */
    public static final String PREFS_DEGRADATION_PENALTY = "PREFS_DEGRADATION_PENALTY";
    /**
     * Float saved as slider value / 2000, so the 0 to 2000 slider maps to 0.000 to 1.000; the
     * default 0.025 reloads as slider position 50.
     */
    public static final String PREFS_DEGRADATION_RECOVERY = "PREFS_DEGRADATION_RECOVERY";
    /**
     * Stored with putInt, slider range 0 to 20, read with a default of 8.
     */
    public static final String PREFS_DEGRADATION_SAMPLES = "PREFS_DEGRADATION_SAMPLES";

    /**
     * Every placed control adds itself here during setup, so reset() can reach it; emptied in
     * onDestroyView.
     */
    private final List<SettingsView> settingsViewList = new ArrayList<>();

    /**
     * Opening the preferences here rather than in onCreateView makes the store available before
     * any view or configuration object is built.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        store = context.getSharedPreferences(PREFS_STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clearing before the views go away keeps reset() from touching views of a destroyed hierarchy
     * and keeps a recreated view from registering its controls on top of the old entries.
     */
    @Override
    public void onDestroyView() {
        settingsViewList.clear();
        super.onDestroyView();
    }

    /**
     * Builds the whole form in code inside the config_host ConstraintLayout; each control is
     * anchored to the id of the view placed just before it, so the creation order below is also
     * the vertical order on screen.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment machinery adds the returned view to its
        // container itself.
        View parent = inflater.inflate(R.layout.cl_player_settings, container, false);
        parent.findViewById(R.id.resetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        // All titles, labels, sliders, switches and the spinner are added to this ConstraintLayout
        // and positioned through ConstraintSet connections.
        ConstraintLayout host = parent.findViewById(R.id.config_host);

        // Playback configuration.
        Title playbackSectionTitle = new Title(getContext(), "Playback Configuration")
                .top(host, 0);
        // Clip window in whole seconds from 0 to 600 in steps of 10; the lower thumb is saved
        // under PREFS_CLIP_START and the upper under PREFS_CLIP_END, both in milliseconds.
        RangeSliderConfiguration clipConfig = new RangeSliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double firstValue, double secondValue) {
                        // A value of 0 for the start, and 0 or anything from 599 up for the end,
                        // shows "-"; with a 600-second maximum and 10-second steps, an end of 590
                        // prints a time while 600 prints "-".
                        String start = "-";
                        String end = "-";
                        if (firstValue > 0) {
                            start = StringUtils.stringForTime((long) firstValue, TimeUnit.SECONDS);
                        }
                        if (secondValue > 0 && secondValue < 599) {
                            end = StringUtils.stringForTime((long) secondValue, TimeUnit.SECONDS);
                        }
                        return StringUtils.format(Locale.ENGLISH, "Clip Content Start: %s End: %s", start, end);
                    }
                })
                .values(0, 600, 10)
                .firstKey(PREFS_CLIP_START, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        // Widening to long before multiplying keeps the product in long
                        // arithmetic, e.g. 600 seconds is saved as 600000.
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .firstLoader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // The stored long is cast to int before dividing, which is exact for the
                        // values this slider writes, at most 600000.
                        return ((int) store.getLong(key, 0)) / 1000;
                    }
                })
                .secondKey(PREFS_CLIP_END, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .secondLoader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 0)) / 1000;
                    }
                })
                .below(host, playbackSectionTitle.label.getId());

        // ABR Configuration
        Title abrSectionTitle = new Title(getContext(), "ABR Configuration")
                .bottom(host, clipConfig.slider.getId());


        // Saves the chosen entry text itself under PREFS_KEY_ALGO and falls back to "Exo" when
        // nothing is stored.
        SpinnerConfiguration algoSelection = new SpinnerConfiguration(getContext(), store, "ABR Algorithm", PREFS_KEY_ALGO, "Exo", Arrays.asList("Exo", "NBA", "Iterate", "Flip"))
                .bottom(host, abrSectionTitle.label.getId());

        // The slider works in units of 1000 from 100 to 15000, so the stored long runs from 100000
        // to 15000000; e.g. position 800 is saved as 800000.
        SliderConfiguration configuration = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        // Scales back by 1000 before formatting, so the label is built from the
                        // stored figure, e.g. 800 on the slider is passed as 800000.
                        return BITRATE_FORMATTER.format("Initial Bandwidth: %s", (int) (value * 1000));
                    }
                })
                .values(100, 15000, 100)
                .key(PREFS_KEY_INITIAL_BANDWIDTH, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // The default of 800000 maps to slider position 800, which lies on the
                        // 100-step grid.
                        return ((int) store.getLong(key, 800000)) / 1000;
                    }
                }).below(host, algoSelection.label.getId())
        ;

        // Millisecond slider from 0 to 60000 in 500 ms steps; this key is written with putInt and
        // read with getInt, matching each other.
        SliderConfiguration minStartBuffer = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Min Start Buffer: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_MIN_START_BUFFER, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        // The write type must match the getter used everywhere this key is read,
                        // because SharedPreferences throws ClassCastException when a value is read
                        // with a different type than it was stored with.
                        editor.putInt(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // Fallback of 2500 ms, a multiple of the 500 ms step, when the key is
                        // absent, e.g. right after reset.
                        return store.getInt(key, 2500);
                    }
                })
                .below(host, configuration.slider.getId());

        // Same 0 to 60000 ms range as the start buffer, with a 5000 ms fallback.
        SliderConfiguration minRestartBuffer = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Min Restart Buffer: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_MIN_RESTART_BUFFER, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putInt(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return store.getInt(key, 5000);
                    }
                })
                .below(host, minStartBuffer.slider.getId());

        // Unlike the two buffer sliders above, this key is written with putLong and read with
        // getLong, so the two types must stay paired for this key.
        SliderConfiguration minHeadspace = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Min Buffer Before Increase: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_KEY_MIN_INCREASE, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // The stored long is narrowed to int, which is exact for values the slider
                        // writes, at most 60000; 10000 is used when absent.
                        return ((int) store.getLong(key, 10000));
                    }
                })
                .below(host, minRestartBuffer.slider.getId());


        // Millisecond slider stored as a long, with a 25000 ms fallback.
        SliderConfiguration maxHeadspace = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Max Buffer Before Decrease: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_KEY_MAX_DECREASE, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 25000));
                    }
                })
                .below(host, minHeadspace.slider.getId());


        // Millisecond slider stored as a long under PREFS_KEY_RETAIN, also with a 25000 ms
        // fallback.
        SliderConfiguration retainBuffer = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Retain Buffer: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_KEY_RETAIN, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 25000));
                    }
                })
                .below(host, maxHeadspace.slider.getId())
        ;

        // Millisecond slider stored as a long, with a 1000 ms fallback, which lies on the 500 ms
        // grid.
        SliderConfiguration safeBufferSize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return MILLISECONDS_FORMATTER.format("Safe Buffer Size: %s", (int) value);
                    }
                })
                .values(0, 1000 * 60, 500)
                .key(PREFS_KEY_SAFE_BUFFER, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 1000));
                    }
                })
                .below(host, retainBuffer.slider.getId())
        ;

        // The slider holds hundredths from 0 to 100, while the store holds a float fraction; e.g.
        // 75 is labelled "0.75" and saved as 0.75f.
        SliderConfiguration bandwidthFractionSize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Bandwidth Fraction: %.2f", value / 100.0);
                    }
                })
                .values(0, 100, 1)
                .key(PREFS_KEY_BANDWIDTH_FRACTION, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putFloat(key, value / 100.0f);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // Converts back to hundredths, so the 0.75f default reloads as slider
                        // position 75.
                        return ((int) (store.getFloat(key, 0.75f) * 100));
                    }
                })
                .below(host, safeBufferSize.slider.getId())
        ;

        // Hundredths from 100 to 200, i.e. factors 1.00 to 2.00; the 1.25f default reloads as
        // position 125.
        SliderConfiguration downloadTimeFactorSize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Download Time Factor: %.2f", value / 100.0);
                    }
                })
                .values(100, 200, 1)
                .key(PREFS_KEY_DOWNLOAD_TIME_FACTOR, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putFloat(key, value / 100.0f);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) (store.getFloat(key, 1.25f) * 100));
                    }
                })
                .below(host, bandwidthFractionSize.slider.getId())
        ;

        // Hundredths from 0 to 100 saved as a float fraction; the 0.2f default reloads as position
        // 20.
        SliderConfiguration degradationPenaltySize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Degradation Penalty: %.2f", value / 100.0);
                    }
                })
                .values(0, 100, 1)
                .key(PREFS_DEGRADATION_PENALTY, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putFloat(key, value / 100.0f);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) (store.getFloat(key, 0.2f) * 100));
                    }
                })
                .below(host, downloadTimeFactorSize.slider.getId())
        ;

        // Uses a 2000-step scale so three decimals can be picked, e.g. position 50 is labelled
        // "0.025" and saved as 50 / 2000 = 0.025f.
        SliderConfiguration degradationRecoverySize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Degradation Recovery: %.3f", value / 2000.0);
                    }
                })
                .values(0, 2000, 1)
                .key(PREFS_DEGRADATION_RECOVERY, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putFloat(key, value / 2000.0f);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // The 0.025f default times 2000 gives 50, which becomes the initial slider
                        // position.
                        return ((int) (store.getFloat(key, 0.025f) * 2000));
                    }
                })
                .below(host, degradationPenaltySize.slider.getId())
        ;

        // Plain integer count 0 to 20; the label uses "%.0f" because the Labeler receives the
        // position as a double.
        SliderConfiguration degradationSize = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Degradation Samples: %.0f", value);
                    }
                })
                .values(0, 20, 1)
                .key(PREFS_DEGRADATION_SAMPLES, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putInt(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return store.getInt(key, 8);
                    }
                })
                .below(host, degradationRecoverySize.slider.getId())
        ;

        // Buffering Configuration
        Title bufferTite = new Title(getContext(), "Buffer Configuration")
                .bottom(host, degradationSize.slider.getId());
        // Byte count from 1 MiB to 256 MiB in 1 MiB steps; the slider position is the stored
        // value, saved as a long.
        SliderConfiguration bufferBytes = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return BYTES_FORMATTER.format("Buffer-Size Bytes: %s", (int) value);

                    }
                })
                .values(1024 * 1024, 256 * 1024 * 1024, 1024 * 1024)
                .key(PREFS_KEY_BUFFER_SIZE_BYTES, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // Falls back to 16 * 1024 * 1024 = 16777216 bytes, which is exactly
                        // position 16 on the 1 MiB grid.
                        return ((int) store.getLong(key, 16 * 1024 * 1024));
                    }
                }).below(host, bufferTite.label.getId());

        // Minimum and maximum buffer time in whole seconds from 0 to 120, each stored as a long in
        // milliseconds under its own key.
        RangeSliderConfiguration bufferSizeConfig = new RangeSliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double firstValue, double secondValue) {
                        // The two thumb positions go to the range formatter in the order lower,
                        // upper, which matches the Min then Max placeholders in the template.
                        return SECONDS_RANGE_FORMATTER.format("Buffer Size Time Min: %s Max: %s", (int) firstValue, (int) secondValue);
                    }
                })
                .values(0, 120, 1)
                .firstKey(PREFS_KEY_BUFFER_SIZE_MIN_TIME, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .firstLoader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        // Reads back whole seconds, so the 15000 ms default becomes 15 and the
                        // 60000 ms default of the second loader becomes 60.
                        return ((int) store.getLong(key, 15000)) / 1000;
                    }
                })
                .secondKey(PREFS_KEY_BUFFER_SIZE_MAX_TIME, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .secondLoader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 60000)) / 1000;
                    }
                })
                .below(host, bufferBytes.slider.getId());

        // Whole seconds 0 to 30 stored as milliseconds; absent means 0.
        SliderConfiguration backBufferConfig = new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return SECONDS_FORMATTER.format("Back-Buffer duration: %s", (int) value);
                    }
                })
                .values(0, 30, 1)
                .key(PREFS_BACK_BUFFER_DURATION, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putLong(key, ((long) value) * 1000);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return ((int) store.getLong(key, 0)) / 1000;
                    }
                })
                .below(host, bufferSizeConfig.slider.getId());

        // Both switches default to off; the second is placed on the same row, to the right of this
        // switch.
        SwitchConfiguration drain = new SwitchConfiguration(getContext(), store, "Drain while charging", PREFS_DRAIN_WHILE_CHARGING, false)
                .below(host, backBufferConfig.slider.getId());
        new SwitchConfiguration(getContext(), store, "Time over Memory", PREFS_TIME_OVER_MEMORY, false)
                .rightOf(host, drain.switchView.getId());

        // Anchored under the first switch's label, which shares its row with both switches.
        Title bandwidthEstimatorTitle = new Title(getContext(), "Bandwidth Estimator")
                .bottom(host, drain.label.getId());

        // Placed last, so nothing else is anchored to it and its return value is not kept.
        new SliderConfiguration(getContext(), store)
                .labeler(new Labeler() {
                    @Override
                    public String label(double value) {
                        return StringUtils.format(Locale.ENGLISH, "Sliding Percentile Weight: %d", (int) value);
                    }
                })
                .values(0, 20000, 500)
                .key(PREFS_PERCENTILE_WEIGHT, new Persister() {
                    @Override
                    public void store(SharedPreferences.Editor editor, String key, int value) {
                        editor.putInt(key, value);
                    }
                })
                .loader(new Loader() {
                    @Override
                    public int load(SharedPreferences store, String key) {
                        return store.getInt(key, 2000);
                    }
                })
                .below(host, bandwidthEstimatorTitle.label.getId());


        // By now every control has loaded its value and registered itself in settingsViewList.
        return parent;
    }

    /**
     * Restores every setting to its hard-coded default, including keys not edited on this screen,
     * since clear() empties the whole preferences file.
     */
    public void reset() {
        // apply() updates the in-memory SharedPreferences at once, so the reads that follow
        // already see the cleared file even before it is written to disk.
        this.store.edit().clear().apply();
        // Each reset re-reads its key, gets its loader's fallback and moves its view; because the
        // listeners ignore fromUser, any change event raised by these programmatic updates stores
        // that default again.
        for (SettingsView settingsView : this.settingsViewList) {
            settingsView.reset();
        }
    }

    /**
     * Single-thumb controls call the one-argument form and range controls the two-argument form;
     * the default null results become an empty label in getLabel.
     */
    interface Labeler {
        @Nullable
        default String label(double value) {
            return null;
        }

        @Nullable
        default String label(double firstValue, double secondValue) {
            return null;
        }
    }

    /**
     * Converts a slider position into the stored unit and type on an editor that the caller
     * applies; the int argument is always the slider position.
     */
    interface Persister {
        void store(SharedPreferences.Editor editor, String key, int value);
    }

    /**
     * Inverse of a Persister: reads the stored value and returns a slider position, supplying the
     * fallback when the key is missing.
     */
    interface Loader {
        int load(SharedPreferences store, String key);
    }

    /**
     * reset() must reload the stored value, or its fallback, and push it into the view.
     */
    public interface SettingsView {
        void reset();
    }

    /**
     * Fills the template with values converted to display text by StringUtils; an empty argument
     * list gives null.
     */
    interface Formatter {
        @Nullable
        String format(@NonNull String template, @NonNull int... values);
    }

    /**
     * Uses only the first value as a byte count.
     */
    static Formatter BYTES_FORMATTER = new Formatter() {
        @Nullable
        @Override
        public String format(@NonNull String template, @NonNull int... values) {
            if (values.length == 0) {
                return null;
            }
            return StringUtils.format(Locale.ENGLISH, template, StringUtils.stringForComputerSize(values[0]));
        }
    };

    /**
     * Uses only the first value as milliseconds.
     */
    static Formatter MILLISECONDS_FORMATTER = new Formatter() {
        @Nullable
        @Override
        public String format(@NonNull String template, @NonNull int... values) {
            if (values.length == 0) {
                return null;
            }
            return StringUtils.format(Locale.ENGLISH, template, StringUtils.stringForTimeMs(values[0], false, true));
        }
    };

    /**
     * Uses only the first value as seconds.
     */
    static Formatter SECONDS_FORMATTER = new Formatter() {
        @Nullable
        @Override
        public String format(@NonNull String template, @NonNull int... values) {
            if (values.length == 0) {
                return null;
            }
            return StringUtils.format(Locale.ENGLISH, template, StringUtils.stringForTime(values[0], TimeUnit.SECONDS));
        }
    };

    /**
     * Uses only the first value as a bitrate, which the initial-bandwidth label has already scaled
     * by 1000.
     */
    static Formatter BITRATE_FORMATTER = new Formatter() {
        @Nullable
        @Override
        public String format(@NonNull String template, @NonNull int... values) {
            if (values.length == 0) {
                return null;
            }
            return StringUtils.format(Locale.ENGLISH, template, StringUtils.stringForBitrate(values[0]));
        }
    };

    /**
     * Needs both values; with fewer than two it returns null, which getLabel turns into an empty
     * label.
     */
    static Formatter SECONDS_RANGE_FORMATTER = new Formatter() {
        @Nullable
        @Override
        public String format(@NonNull String template, @NonNull int... values) {
            if (values.length < 2) {
                return null;
            }
            return StringUtils.format(Locale.ENGLISH, template, StringUtils.stringForTime(values[0], TimeUnit.SECONDS), StringUtils.stringForTime(values[1], TimeUnit.SECONDS));
        }
    };

    /**
     * Pairs a two-thumb RangeSlider with a label and persists the lower and upper thumbs under
     * separate keys; configure values, keys, loaders and the labeler before below(), because
     * below() loads and registers immediately.
     */
    class RangeSliderConfiguration implements SettingsView {
        @NonNull
        private final SharedPreferences store;

        @NonNull
        final RangeSlider slider;

        @NonNull
        final TextView label;

        /**
         * Current lower and upper thumb positions in slider units; they feed both the label and
         * the persisters.
         */
        private int firstValue;
        private int secondValue;

        @Nullable
        private String firstKey;
        @Nullable
        private String secondKey;

        @Nullable
        private Persister firstPersist;
        @Nullable
        private Persister secondPersist;

        @Nullable
        private Loader firstLoader;
        @Nullable
        private Loader secondLoader;

        @Nullable
        private Labeler labeler;

        /**
         * Each view gets a generated id so ConstraintSet connections can refer to it; the floating
         * value bubble is turned off because the TextView shows the value instead.
         */
        RangeSliderConfiguration(@NonNull Context context, @NonNull SharedPreferences store) {
            this.store = store;
            this.slider = new RangeSlider(context);
            this.slider.setId(ViewCompat.generateViewId());
            this.slider.setLabelBehavior(LabelFormatter.LABEL_GONE);
            this.label = new TextView(context);
            this.label.setId(ViewCompat.generateViewId());
        }

        /**
         * Range and step are set before the thumbs are spread to min and max, so the thumbs fall
         * inside the new range; reset() later replaces them with the stored values.
         */
        @NonNull
        RangeSliderConfiguration values(int min, int max, int step) {
            this.slider.setValueFrom(min);
            this.slider.setValueTo(max);
            this.slider.setStepSize(step);
            this.slider.setValues((float) min, (float) max);
            return this;
        }

        @NonNull
        RangeSliderConfiguration firstKey(@NonNull String key, @NonNull Persister persist) {
            this.firstKey = key;
            this.firstPersist = persist;
            return this;
        }

        @NonNull
        RangeSliderConfiguration firstLoader(@NonNull Loader loader) {
            this.firstLoader = loader;
            return this;
        }

        @NonNull
        RangeSliderConfiguration secondKey(@NonNull String key, @NonNull Persister persist) {
            this.secondKey = key;
            this.secondPersist = persist;
            return this;
        }

        @NonNull
        RangeSliderConfiguration secondLoader(@NonNull Loader loader) {
            this.secondLoader = loader;
            return this;
        }

        @NonNull
        RangeSliderConfiguration labeler(@NonNull Labeler labeler) {
            this.labeler = labeler;
            return this;
        }

        /**
         * Returns "" rather than null when there is no labeler or it gives null, so setText always
         * gets a string.
         */
        @NonNull
        private String getLabel() {
            String label = null;
            if (this.labeler != null) {
                label = this.labeler.label(firstValue, secondValue);
            }
            return label != null ? label : "";
        }

        /**
         * Both thumbs are written on one editor with a single apply(), so the pair is committed
         * together.
         */
        private void store() {
            SharedPreferences.Editor editor = this.store.edit();
            if (this.firstPersist != null) {
                this.firstPersist.store(editor, this.firstKey, this.firstValue);
            }
            if (this.secondPersist != null) {
                this.secondPersist.store(editor, this.secondKey, this.secondValue);
            }
            editor.apply();
        }

        /**
         * setup() runs first so the values are loaded and the listener attached before the views
         * join the layout; the label goes 16 px below the given view id, and the slider under the
         * label.
         */
        @NonNull
        RangeSliderConfiguration below(@NonNull ConstraintLayout container, int below) {
            this.setup();
            container.addView(this.label);
            // Width 0 is match-constraint, so the slider stretches between the left and right
            // parent connections set below.
            container.addView(this.slider, new ConstraintLayout.LayoutParams(0, ConstraintSet.WRAP_CONTENT));
            final ConstraintSet set = new ConstraintSet();
            // Cloning copies the constraints already in the container, so applying the set keeps
            // every earlier control in place.
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, below, ConstraintSet.BOTTOM, 16);

            set.connect(this.slider.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.slider.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 8);
            set.connect(this.slider.getId(), ConstraintSet.TOP, this.label.getId(), ConstraintSet.BOTTOM, 8);
            set.applyTo(container);
            return this;
        }

        /**
         * reset() runs before the listener is attached, so the initial load does not write back;
         * the instance is then registered for the fragment's reset.
         */
        private void setup() {
            this.reset();
            this.slider.addOnChangeListener(new RangeSlider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                    // Taking the min and max of the thumb values keeps firstValue the lower bound
                    // even if the thumbs pass each other, e.g. thumbs at 90 and 30 give 30 and 90.
                    List<Float> values = slider.getValues();
                    float first = Collections.min(values);
                    float second = Collections.max(values);
                    firstValue = (int) first;
                    secondValue = (int) second;
                    label.setText(getLabel());
                    // Every change, user-driven or programmatic, is written straight to the store.
                    store();
                }
            });
            PlayerSettingsFragment.this.settingsViewList.add(this);
        }

        /**
         * A side with no loader or no key keeps its current field value, which is 0 if nothing has
         * set it yet.
         */
        @Override
        public void reset() {
            if (this.firstLoader != null && this.firstKey != null) {
                this.firstValue = this.firstLoader.load(this.store, this.firstKey);
            }
            if (this.secondLoader != null && this.secondKey != null) {
                this.secondValue = this.secondLoader.load(this.store, this.secondKey);
            }
            this.slider.setValues((float) this.firstValue, (float) this.secondValue);
            this.label.setText(getLabel());
        }
    }

    /**
     * Single-thumb counterpart of RangeSliderConfiguration with the same lifecycle: configure
     * values, key, loader and labeler, then below() loads, attaches the listener and registers.
     */
    class SliderConfiguration implements SettingsView {
        @NonNull
        private final SharedPreferences store;

        @NonNull
        final Slider slider;

        @NonNull
        final TextView label;

        /**
         * Current position in slider units, not the stored unit; the persister converts on write.
         */
        private int value;

        @Nullable
        private String key;

        @Nullable
        private Persister persist;

        @Nullable
        private Loader loader;

        @Nullable
        private Labeler labeler;

        SliderConfiguration(@NonNull Context context, @NonNull SharedPreferences store) {
            this.store = store;
            this.slider = new Slider(context);
            this.slider.setId(ViewCompat.generateViewId());
            this.slider.setLabelBehavior(LabelFormatter.LABEL_GONE);
            this.label = new TextView(context);
            this.label.setId(ViewCompat.generateViewId());
        }

        /**
         * The value is set to min as soon as the new range is in place, so it stays inside the
         * range before reset() loads the stored value.
         */
        @NonNull
        SliderConfiguration values(int min, int max, int step) {
            this.slider.setValueFrom(min);
            this.slider.setValueTo(max);
            this.slider.setValue(min);
            this.slider.setStepSize(step);
            return this;
        }

        @NonNull
        SliderConfiguration key(@NonNull String key, @NonNull Persister persist) {
            this.key = key;
            this.persist = persist;
            return this;
        }

        @NonNull
        SliderConfiguration loader(@NonNull Loader loader) {
            this.loader = loader;
            return this;
        }

        @NonNull
        SliderConfiguration labeler(@NonNull Labeler labeler) {
            this.labeler = labeler;
            return this;
        }

        @NonNull
        private String getLabel() {
            String label = null;
            if (this.labeler != null) {
                label = this.labeler.label(value);
            }
            return label != null ? label : "";
        }

        /**
         * Writes nothing but still applies when no persister is set.
         */
        private void store() {
            SharedPreferences.Editor editor = this.store.edit();
            if (this.persist != null) {
                this.persist.store(editor, this.key, this.value);
            }
            editor.apply();
        }

        /**
         * Same placement as the range version: label 16 px below the given id, slider 8 px under
         * the label, stretched across the parent with 8 px margins.
         */
        @NonNull
        SliderConfiguration below(ConstraintLayout container, int below) {
            this.setup();
            container.addView(this.label);
            container.addView(this.slider, new ConstraintLayout.LayoutParams(0, ConstraintSet.WRAP_CONTENT));
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, below, ConstraintSet.BOTTOM, 16);

            set.connect(this.slider.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.slider.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 8);
            set.connect(this.slider.getId(), ConstraintSet.TOP, this.label.getId(), ConstraintSet.BOTTOM, 8);
            set.applyTo(container);
            return this;
        }

        /**
         * Loads first, then listens, so the initial load is not written back; registration lets
         * the fragment's reset reach this control.
         */
        private void setup() {
            this.reset();
            this.slider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    // The float position is truncated to int; with whole-number steps and ranges
                    // this is exact.
                    SliderConfiguration.this.value = (int) value;
                    label.setText(getLabel());
                    store();
                }
            });
            PlayerSettingsFragment.this.settingsViewList.add(this);
        }

        /**
         * Without a loader and key the slider is set to the current field, which starts at 0.
         */
        @Override
        public void reset() {
            if (this.loader != null && this.key != null) {
                this.value = this.loader.load(this.store, this.key);
            }
            this.slider.setValue(this.value);
            this.label.setText(getLabel());
        }
    }

    /**
     * Section heading of 22sp text; it only adds a view and holds no setting, so it is not
     * registered for reset.
     */
    class Title {
        @NonNull
        private final TextView label;

        /**
         * Top gap in pixels for the heading, 16 unless margin() is called before top() or
         * bottom(), which read it.
         */
        private int margin;

        Title(@NonNull Context context, String label) {
            margin = 16;
            this.label = new TextView(context);
            this.label.setId(ViewCompat.generateViewId());
            this.label.setText(label);
            this.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }

        Title margin(int margin) {
            this.margin = margin;
            return this;
        }

        /**
         * Connects to the top of the given id; passing 0, which equals ConstraintSet.PARENT_ID,
         * pins the heading to the top of the container.
         */
        Title top(ConstraintLayout container, int top) {
            container.addView(this.label);
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, top, ConstraintSet.TOP, this.margin);
            set.applyTo(container);
            return this;
        }

        /**
         * Places the heading under the bottom of the given view, 8 px from the left edge.
         */
        Title bottom(ConstraintLayout container, int bottom) {
            container.addView(this.label);
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, bottom, ConstraintSet.BOTTOM, margin);
            set.applyTo(container);
            return this;
        }
    }

    /**
     * Boolean setting shown as a label followed by a switch, stored with putBoolean under its key;
     * it can be placed under a view with below() or beside one with rightOf().
     */
    class SwitchConfiguration implements SettingsView {
        @NonNull
        private final SharedPreferences store;

        @NonNull
        private final SwitchMaterial switchView;

        @NonNull
        private final TextView label;

        /**
         * Mirrors the switch state; defaultValue is what reset() uses when the key is absent.
         */
        private boolean value;
        private final boolean defaultValue;

        private String key;

        SwitchConfiguration(@NonNull Context context, @NonNull SharedPreferences store, String label, String key, boolean defaultValue) {
            this.store = store;
            this.switchView = new SwitchMaterial(context);
            this.key = key;
            this.defaultValue = defaultValue;
            this.switchView.setId(ViewCompat.generateViewId());
            this.label = new TextView(context);
            this.label.setId(ViewCompat.generateViewId());
            this.label.setText(label);
        }

        /**
         * Writes only this switch's key, leaving every other key in the file untouched.
         */
        private void store() {
            SharedPreferences.Editor editor = this.store.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        /**
         * setup() loads and registers first; the label sits 16 px below the given view and the
         * switch to its right.
         */
        SwitchConfiguration below(ConstraintLayout container, int below) {
            this.setup();
            // Sets the checked-change listener again after setup(); the handler has the same body
            // as the one set in setup().
            this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value = isChecked;
                    store();
                }
            });
            container.addView(this.label);
            container.addView(this.switchView, new ConstraintLayout.LayoutParams(0, ConstraintSet.WRAP_CONTENT));
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, below, ConstraintSet.BOTTOM, 16);

            // The switch is tied to the label's top and bottom, so it is vertically centred on the
            // label text.
            set.connect(this.switchView.getId(), ConstraintSet.LEFT, this.label.getId(), ConstraintSet.RIGHT, 8);
            set.connect(this.switchView.getId(), ConstraintSet.TOP, this.label.getId(), ConstraintSet.TOP, 0);
            set.connect(this.switchView.getId(), ConstraintSet.BOTTOM, this.label.getId(), ConstraintSet.BOTTOM, 0);
            set.applyTo(container);
            return this;
        }

        /**
         * reset() runs before the listener exists, so setting the loaded state does not write
         * back.
         */
        private void setup() {
            this.reset();
            this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    value = isChecked;
                    store();
                }
            });

            PlayerSettingsFragment.this.settingsViewList.add(this);
        }

        /**
         * Puts the label 16 px right of the given view, centred on it vertically, and the switch
         * right of that label.
         */
        SwitchConfiguration rightOf(ConstraintLayout container, int leftId) {
            this.setup();
            container.addView(this.label);
            container.addView(this.switchView, new ConstraintLayout.LayoutParams(0, ConstraintSet.WRAP_CONTENT));
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, leftId, ConstraintSet.RIGHT, 16);
            set.connect(this.label.getId(), ConstraintSet.TOP, leftId, ConstraintSet.TOP, 0);
            set.connect(this.label.getId(), ConstraintSet.BOTTOM, leftId, ConstraintSet.BOTTOM, 0);

            set.connect(this.switchView.getId(), ConstraintSet.LEFT, this.label.getId(), ConstraintSet.RIGHT, 8);
            set.connect(this.switchView.getId(), ConstraintSet.TOP, this.label.getId(), ConstraintSet.TOP, 0);
            set.connect(this.switchView.getId(), ConstraintSet.BOTTOM, this.label.getId(), ConstraintSet.BOTTOM, 0);
            set.applyTo(container);
            return this;
        }

        /**
         * Reads the stored boolean, or defaultValue when the key is absent, and mirrors it into
         * the switch.
         */
        @Override
        public void reset() {
            this.value = this.store.getBoolean(this.key, defaultValue);
            this.switchView.setChecked(value);
        }
    }


    /**
     * String choice from a fixed list shown in a Spinner; the selected entry's text itself, not
     * its position, is what gets stored.
     */
    class SpinnerConfiguration implements SettingsView {
        @NonNull
        private final SharedPreferences store;

        @NonNull
        private final Spinner spinner;

        @NonNull
        private final TextView label;

        private String value;
        private final String defaultValue;

        /**
         * Entries shown by the adapter, in order; positions from the spinner index into this list.
         */
        private List<String> values;

        private String key;

        /**
         * The label text and key are fixed here; the adapter shows values with the platform's
         * simple_spinner_item layout.
         */
        SpinnerConfiguration(@NonNull Context context, @NonNull SharedPreferences store, String label, String key, String defaultValue, List<String> values) {
            this.store = store;
            this.spinner = new Spinner(context);
            this.key = key;
            this.defaultValue = defaultValue;
            this.values = values;
            this.spinner.setId(ViewCompat.generateViewId());
            this.spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values));
            // Selects the default entry by its position in values, which assumes defaultValue is
            // one of the listed strings.
            this.spinner.setSelection(values.indexOf(defaultValue));
            this.label = new TextView(context);
            this.label.setId(ViewCompat.generateViewId());
            this.label.setText(label);
        }

        /**
         * Writes the entry text under key with putString, applied without blocking.
         */
        private void store() {
            SharedPreferences.Editor editor = this.store.edit();
            editor.putString(key, value);
            editor.apply();
        }

        /**
         * The label sits 16 px below the given view, and the spinner fills the rest of that row up
         * to the right edge, centred on the label vertically.
         */
        SpinnerConfiguration bottom(ConstraintLayout container, int bottom) {
            this.setup();
            container.addView(this.label);
            container.addView(this.spinner, new ConstraintLayout.LayoutParams(0, ConstraintSet.WRAP_CONTENT));
            final ConstraintSet set = new ConstraintSet();
            set.clone(container);
            set.connect(this.label.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 8);
            set.connect(this.label.getId(), ConstraintSet.TOP, bottom, ConstraintSet.BOTTOM, 16);

            set.connect(this.spinner.getId(), ConstraintSet.LEFT, this.label.getId(), ConstraintSet.RIGHT, 8);
            set.connect(this.spinner.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 8);
            set.connect(this.spinner.getId(), ConstraintSet.TOP, this.label.getId(), ConstraintSet.TOP, 0);
            set.connect(this.spinner.getId(), ConstraintSet.BOTTOM, this.label.getId(), ConstraintSet.BOTTOM, 0);
            set.applyTo(container);
            return this;
        }

        /**
         * Loads the stored choice before the listener is set, then registers for reset.
         */
        private void setup() {
            this.reset();
            this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the adapter position back to its text, so the stored value is always
                    // one of values.
                    value = values.get(position);
                    store();
                }

                // Leaves both the field and the store unchanged when the selection is cleared.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            PlayerSettingsFragment.this.settingsViewList.add(this);
        }

        @Override
        public void reset() {
            // Falls back to defaultValue when the key is missing, e.g. after the fragment's reset
            // has cleared the file.
            this.value = this.store.getString(this.key, defaultValue);
            // Stored text is turned back into a position with indexOf, so it only matches when it
            // equals one of the entries exactly.
            this.spinner.setSelection(values.indexOf(value));
        }
    }
}
