/*
 * Hosts the debug DownloadsFragment and PlayerSettingsFragment in a small FragmentActivity next to
 * a PlayerView. The downloads list should show the player's manifest load as its first row. The
 * settings fragment should store a changed slider value in its SharedPreferences and bring the
 * default back on reset. setUp initialises the SDK before the host activity builds its PlayerView;
 * tearDown destroys that view's player and resets the SDK.
 */
package com.branovex.sdk.debug.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branovex.android.SdkTestSupport;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.sdk.debug.R;
import com.branovex.testing.Idle;
import com.branovex.testing.LocalServer;
import com.branovex.testing.Streams;
import com.google.android.material.slider.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugFragmentsTest {

    /** An app screen with a player view and room for one debug fragment. */
    public static class Host extends FragmentActivity implements ExtendedPlayerViewProvider {
        PlayerView playerView;
        /**
         * A generated id gives the panel an id that no other view uses, so show() can add
         * fragments to it without a layout resource.
         */
        final int panelId = View.generateViewId();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The Material theme must be set before super.onCreate, because Material components
            // such as Slider need a MaterialComponents theme when they are inflated.
            setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            playerView = new PlayerView(this);
            root.addView(playerView);
            FrameLayout panel = new FrameLayout(this);
            panel.setId(panelId);
            root.addView(panel);
            setContentView(root);
        }

        @NonNull
        @Override
        public IPlayerView getPlayerView() {
            return playerView;
        }

        void show(Fragment fragment) {
            // commitNow makes the fragment's view exist when show() returns, because the tests
            // read its views right away.
            getSupportFragmentManager().beginTransaction().add(panelId, fragment).commitNow();
        }
    }

    private Host host;

    @Before
    public void setUp() {
        // The SDK is initialised with a separate activity that is built but not set up, before
        // Host is created, because Host's onCreate already makes a PlayerView.
        SdkTestSupport.initBehindLicence(Robolectric.buildActivity(FragmentActivity.class).get());
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        host.playerView.getPlayerController().destroy();
        SdkTestSupport.reset();
    }

    @Test
    public void downloadsListShowsTheManifestLoadOfThePlayer() throws Exception {
        DownloadsFragment downloads = new DownloadsFragment();
        host.show(downloads);
        try (LocalServer server = new LocalServer().serve("/a.mpd", "application/dash+xml", Streams.DASH_VOD)) {
            PlayerController controller = host.playerView.getPlayerController();
            Bundle bundle = new Bundle();
            bundle.putString("INTENT_URL", server.url("/a.mpd"));
            controller.open(bundle);
            Idle.until(() -> controller.getPlayerState() == PlayerController.State.Playing);
        }
        // The server is closed once playback starts; the list only has to show the load that
        // already happened.
        Idle.until(() -> downloads.recyclerView.getChildCount() > 0);
        TextView type = downloads.recyclerView.getChildAt(0).findViewById(R.id.type);
        assertEquals("Manifest", type.getText().toString());
    }

    @Test
    public void settingsAreStoredAndResetBringsBackTheDefaults() {
        PlayerSettingsFragment settings = new PlayerSettingsFragment();
        host.show(settings);
        SharedPreferences store = host.getSharedPreferences(PlayerSettingsFragment.PREFS_STORE_NAME, Context.MODE_PRIVATE);
        Slider slider = findSlider(settings.getView());
        float initial = slider.getValue();
        // The starting value must differ from the maximum; otherwise moving the slider to its
        // maximum would not be a change to store.
        assertNotEquals(initial, slider.getValueTo(), 0f);
        // Nothing is written before the user changes a setting, so defaults are not stored.
        assertTrue(store.getAll().isEmpty());

        slider.setValue(slider.getValueTo());
        // One changed slider gives one stored entry.
        assertEquals(1, store.getAll().size());

        settings.getView().findViewById(R.id.resetBtn).performClick();
        // After reset, the slider shows the value it had when the fragment opened.
        assertEquals(initial, slider.getValue(), 0f);
    }

    /**
     * Depth-first search that returns the first Slider under the view, or null when there is none.
     */
    private static Slider findSlider(View view) {
        if (view instanceof Slider) {
            return (Slider) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Slider slider = findSlider(((ViewGroup) view).getChildAt(i));
                if (slider != null) {
                    return slider;
                }
            }
        }
        return null;
    }
}
