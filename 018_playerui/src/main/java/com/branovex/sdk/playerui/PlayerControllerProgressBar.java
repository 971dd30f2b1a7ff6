/*
 * Keeps a progress bar's visibility in step with a bound player controller. bind registers one
 * shared listener and immediately applies the controller's current state, so the bar is right
 * before any event arrives; unbind detaches it. Playback states, display changes and severity-2
 * errors are all funnelled through showLoadingProgress, so the most recent event decides
 * visibility.
 */
package com.branovex.sdk.playerui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.lang.ref.WeakReference;

/**
 * A helper view which shows a progress bar until the playback is started.
 * The view is automatically hidden when the playback started.
 */
public class PlayerControllerProgressBar extends ProgressBar {
    /**
     * Weak, so the view does not keep the controller alive; unbind clears it.
     */
    private WeakReference<PlayerController> controllerRef;

    /**
     * The same instance is added in bind and removed in unbind, so removal can match it.
     */
    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            // Severity 2 is a fatal playback error
            if (error.getSeverity() == 2) {
                showLoadingProgress(false);
            }
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            updateState(state);
        }

        @Override
        public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {
            // canPlay true shows the bar, false hides it, whatever the current state.
            showLoadingProgress(canPlay);
        }
    };

    public PlayerControllerProgressBar(Context context) {
        super(context);
    }

    public PlayerControllerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerControllerProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Preparing, Buffering and Idle show the bar; Finished, Pausing and Playing hide it; any other
     * state leaves visibility unchanged.
     */
    private void updateState(@NonNull PlayerController.State state) {
        switch (state) {
            case Preparing:
                showLoadingProgress(true);
                break;
            case Buffering:
                showLoadingProgress(true);
                break;
            case Finished:
                showLoadingProgress(false);
                break;
            case Idle:
                showLoadingProgress(true);
                break;
            case Pausing:
                showLoadingProgress(false);
                break;
            case Playing:
                showLoadingProgress(false);
                break;
        }
    }

    private void showLoadingProgress(boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        setVisibility(show ? VISIBLE : GONE);
    }

    public void bind(@NonNull PlayerController playerController) {
        // Detaches the listener from any previously bound controller, so rebinding never leaves it
        // on two controllers.
        unbind();
        this.controllerRef = new WeakReference<>(playerController);
        // get() cannot be null here because playerController still holds a strong reference.
        controllerRef.get().addPlayerListener(playerListener);
        // Pump the last state
        updateState(playerController.getPlayerState());
    }

    public void unbind() {
        if (controllerRef != null) {
            PlayerController controller = controllerRef.get();
            if (controller != null) {
                controller.removePlayerListener(playerListener);
            }
            // A later unbind then finds no controller and does nothing.
            controllerRef.clear();
        }
    }
}
