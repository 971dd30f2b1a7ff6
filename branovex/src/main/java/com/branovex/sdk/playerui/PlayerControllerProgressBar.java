/*
 * Shows this progress bar while a bound PlayerController is loading or cannot play, and hides it
 * otherwise. bind registers a listener and holds the controller only through a weak reference.
 * Each callback posts its visibility change to the controller's main handler. setVisible acts as a
 * master switch: while it is false the bar stays GONE whatever the player state. bind calls unbind
 * first, so rebinding to another controller never leaves the old listener attached.
 */
package com.branovex.sdk.playerui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.lang.ref.WeakReference;

public class PlayerControllerProgressBar extends ProgressBar {
    /**
     * Null until the first bind. After unbind clears it, get returns null, so callbacks and
     * setVisible stop touching the controller until the next bind.
     */
    private WeakReference<PlayerController> controllerRef;
    @NonNull
    private final PlayerListener playerListener = new AbstractPlayerListener() {

        @Override
        public void onError(@NonNull BranovexPlayerException error) {
            // Only errors whose severity equals 2 hide the bar. Any other error leaves the current
            // visibility unchanged.
            if (error.getSeverity() == 2) {
                if (controllerRef != null) {
                    PlayerController controller = controllerRef.get();
                    if (controller != null) {
                        controller.getMainHandler().post(() -> showLoadingProgress(false));
                    }
                }
            }
        }

        @Override
        public void onStateChanged(@NonNull PlayerController.State state) {
            if (controllerRef != null) {
                PlayerController controller = controllerRef.get();
                if (controller != null) {
                    // The update is posted to the controller's main handler, so the view changes
                    // run on that handler's thread rather than on the thread that delivered the
                    // callback.
                    controller.getMainHandler().post(() -> updateState(state));
                }
            }
        }

        @Override
        public void onDisplayChanged(DisplayInfo displayInfo, boolean canPlay) {
            if (controllerRef != null) {
                PlayerController controller = controllerRef.get();
                if (controller != null) {
                    // A display that cannot play keeps the bar showing. For example, canPlay false
                    // gives show true.
                    controller.getMainHandler().post(() -> showLoadingProgress(!canPlay));
                }
            }
        }
    };
    /**
     * Master switch, true by default. When false, showLoadingProgress forces GONE.
     */
    private boolean visible = true;

    public PlayerControllerProgressBar(@NonNull Context context) {
        super(context);
    }

    public PlayerControllerProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerControllerProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayerControllerProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Preparing, Buffering and Idle show the bar, while Finished, Pausing and Playing hide it. Any
     * state not listed here leaves visibility as it is.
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
        if (this.visible) {
            setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            setVisibility(View.GONE);
        }
    }

    /**
     * Re-applies the controller's current state so the switch takes effect at once. If nothing is
     * bound, visibility stays unchanged until the next bind.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (controllerRef != null) {
            PlayerController pc = controllerRef.get();
            if (pc != null) {
                updateState(pc.getPlayerState());
            }
        }
    }

    public void bind(@NonNull PlayerController playerController) {
        // Detaches any earlier controller so its listener is not left registered.
        unbind();
        this.controllerRef = new WeakReference<>(playerController);
        this.controllerRef.get().addPlayerListener(this.playerListener);
        // The listener only reports later changes, so the bar is synced with the state the
        // controller is already in.
        updateState(playerController.getPlayerState());
    }

    public void unbind() {
        if (this.controllerRef != null) {
            PlayerController controller = this.controllerRef.get();
            if (controller != null) {
                controller.removePlayerListener(this.playerListener);
            }
            this.controllerRef.clear();
        }
    }
}
