/*
 * The example app: starts the SDK, puts a PlayerView on screen and opens the stream URL it is
 * given (intent extra "url") in the view's PlayerController, logging what the SDK reports. On a
 * machine without the SDK's native libraries PlayerSDK.init ends in the SDK's init error; the
 * example logs it and goes on as an app would, without working around it.
 */
package com.branovex.example;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.logutils.Log;

public class ExampleActivity extends Activity {

    public static final String EXTRA_URL = "url";
    private static final String TAG = "ExampleActivity";

    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerSDK.init(getApplicationContext());
        try {
            PlayerSDK.waitForInitialization();
            Log.i(TAG, "SDK " + PlayerSDK.getVersion() + " initialized");
        } catch (Throwable error) {
            Log.e(TAG, "SDK init failed: " + error, error);
        }

        playerView = new PlayerView(this);
        setContentView(playerView);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            Log.e(TAG, "No stream URL given");
            return;
        }
        try {
            PlayerController controller = playerView.getPlayerController();
            controller.addPlayerListener(new AbstractPlayerListener() {
                @Override
                public void onStateChanged(@NonNull PlayerController.State state) {
                    Log.i(TAG, "State: " + state);
                }

                @Override
                public void onDurationChanged(long durationMs) {
                    Log.i(TAG, "Duration: " + durationMs + " ms");
                }

                @Override
                public void onError(@NonNull BranovexPlayerException ex) {
                    Log.e(TAG, "Error: " + ex, ex);
                }

                @Override
                public void onFatalErrorOccurred(@NonNull BranovexPlayerException ex) {
                    Log.e(TAG, "Fatal error: " + ex, ex);
                }
            });
            Log.i(TAG, "Opening " + url);
            controller.open(new PlayerConfig.Builder(url).get());
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to open " + url + ": " + e, e);
        }
    }

    @Override
    protected void onDestroy() {
        if (playerView.tryPlayerController() != null) {
            playerView.tryPlayerController().release();
        }
        super.onDestroy();
    }
}
