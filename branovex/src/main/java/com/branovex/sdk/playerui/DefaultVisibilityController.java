package com.branovex.sdk.playerui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;

/**
 * A default visibility controller.
 * <p>
 * Uses {@link View#setVisibility(int)} as default implementation. Will only accept invocations
 * from the main-thread! This class does not interact with the {@link PlayerController} at all and
 * only does event and visibility management.
 * </p>
 * <p>
 * It is a possibility to register an Animator which will be used for hide the view in case of
 * user interaction timeout.
 * </p>
 */
public class DefaultVisibilityController implements VisibilityController {
    static final int ANIMATION_TRANSLATION_OFFSET = 100;
    private final UiHandler uiHandler;
    private final View view;
    private int autoHideDelayMs = 5000;
    private boolean autoHideEnabled = true;
    private boolean isVisible;
    private ObjectAnimator hideAnimator;
    private boolean animationEnabled = true;
    private int animationDurationMs = 200;
    private int viewPosition = Gravity.BOTTOM;

    public DefaultVisibilityController(View view) {
        this.view = view;
        this.uiHandler = new UiHandler(view.getContext(), this);
        this.isVisible = view.getVisibility() == View.VISIBLE;
        if (autoHideEnabled && isVisible()) {
            uiHandler.postHideControls(autoHideDelayMs);
        }
    }

    /**
     * Convenience method to enable touch event listening for this View.
     *
     * @param rootView The root-view. Useful for a screen only covered by a video.
     */
    public void setEnableTouchEvents(@NonNull View rootView, boolean toggle) {
        final GestureDetectorCompat touchDetector =
                new GestureDetectorCompat(view.getContext(), new TapGestureListener(toggle));
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Do not consume touch events so that the default implementation
                // of the playback open is not affected
                touchDetector.onTouchEvent(event);
                // Always return 'false'
                return false;
            }
        });
    }

    /**
     * Sets a custom hide animator. Is used to resume the view and to hide the view again.
     */
    public void setHideAnimator(ObjectAnimator hideAnimator) {
        this.hideAnimator = hideAnimator;
    }

    /**
     * Enables/Disables animation for the show and the hide event.
     */
    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    /**
     * Sets the animation duration for show and hide event of the view.
     * Ignored if a custom Hide animator is set. Use a negative value to not
     * automatically create an hide animator.
     */
    public void setAnimationDurationMs(int animationDurationMs) {
        this.animationDurationMs = animationDurationMs;
    }

    /**
     * Returns the hide delay value.
     */
    public int getAutoHideDelayMs() {
        return autoHideDelayMs;
    }

    /**
     * Sets the delay until the view will get hidden again.
     *
     * @param autoHideDelayMs The auto hide delay in milliseconds. Use 0 or negative value to disable
     *                        automatic hiding.
     */
    public void setAutoHideDelayMs(int autoHideDelayMs) {
        this.autoHideDelayMs = autoHideDelayMs;
    }

    public boolean isAutoHideEnabled() {
        return autoHideEnabled;
    }

    /**
     * Enables/Disable automatic view hiding.
     */
    public void setAutoHideEnabled(boolean autoHideEnabled) {
        this.autoHideEnabled = autoHideEnabled;
    }

    public void setViewPosition(int viewPosition) {
        if (viewPosition != Gravity.TOP && viewPosition != Gravity.BOTTOM) {
            throw new IllegalArgumentException("Currently only Gravity.TOP and Gravity.BOTTOM are supported!");
        }
        this.viewPosition = viewPosition;
    }

    @Nullable
    protected ObjectAnimator createHideAnimator() {
        if (animationDurationMs < 0) {
            return null;
        }

        // Creating the animation
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                viewPosition == Gravity.BOTTOM ?
                        ANIMATION_TRANSLATION_OFFSET + view.getHeight() :
                        -view.getHeight() - ANIMATION_TRANSLATION_OFFSET)
                .setDuration(animationDurationMs);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Prepare for animation
                view.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (viewPosition == Gravity.BOTTOM) {
                    // Hide the view after the animation
                    if (view.getTranslationY() > 0) {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (view.getTranslationY() < 0) {
                        view.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animator;
    }

    @Override
    public void show(boolean userInteraction) {
        if (!isVisible) {
            isVisible = true;
            if (animationEnabled && hideAnimator != null) {
                // Prepare for animation
                view.setVisibility(View.VISIBLE);
                // Automatically negates the current animation if its still in progress
                hideAnimator.reverse();
            } else {
                view.setVisibility(View.VISIBLE);
            }
            if (autoHideEnabled) {
                uiHandler.postHideControls(autoHideDelayMs);
            }
        }
    }

    @Override
    public void hide(boolean userInteraction) {
        if (isVisible) {
            isVisible = false;
            if (hideAnimator == null) {
                hideAnimator = createHideAnimator();
            }
            if (animationEnabled && hideAnimator != null) {
                hideAnimator.start();
            } else {
                view.setVisibility(View.GONE);
            }
            uiHandler.clear();
        }
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public void interactionStarted() {
        uiHandler.clear();
    }

    @Override
    public void interactionStopped() {
        if (autoHideEnabled && isVisible()) {
            uiHandler.postHideControls(autoHideDelayMs);
        }
    }

    private static class UiHandler extends Handler {
        private static final int MSG_HIDE = 0;

        private final WeakReference<DefaultVisibilityController> controllerRef;
        private final AccessibilityManager accessibilityManager;

        UiHandler(Context context, DefaultVisibilityController controller) {
            controllerRef = new WeakReference<>(controller);
            accessibilityManager =
                    (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        }

        @Override
        public void handleMessage(Message msg) {
            DefaultVisibilityController cvp = controllerRef.get();
            if (cvp == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE:
                    cvp.hide(false);
                    break;
                default:
                    // Nothing to do
            }
        }

        void clear() {
            removeMessages(MSG_HIDE);
        }

        void postHideControls(int delayMs) {
            if (delayMs <= 0) {
                return;
            }
            if (accessibilityManager.isTouchExplorationEnabled()) {
                return;
            }
            // If there are existing MSG_HIDE messages, we're probably doing the same as we are
            // about to do here...
            clear();
            sendMessageDelayed(obtainMessage(MSG_HIDE), delayMs);
        }
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final boolean toggle;

        private TapGestureListener(boolean toggle) {
            this.toggle = toggle;
        }

        private void toggleVisibility() {
            if (!toggle) {
                show(true);
            } else {
                if (isVisible()) {
                    hide(true);
                } else {
                    show(true);
                }
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (!toggle) {
                toggleVisibility();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleVisibility();
            return true;
        }
    }
}
