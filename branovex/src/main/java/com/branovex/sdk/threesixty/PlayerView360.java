/*
 * Renders playback through a SurfaceView360VR, which is a GvrView, instead of the base player
 * surface, and sends every touch to an InteractionHandler. createSurface checks the plugin flag,
 * builds the 360 view lazily through maybeCreateSurfaceView, applies the cached stereo mode and
 * close listener, then adds the view and attaches the handler. The texture listener wraps each
 * SurfaceTexture in a Surface and hands it to the player controller on the player handler.
 * removeSurface and texture destruction clear the surface from the controller before releasing it.
 * Stereo mode and the close listener are kept in fields, so they can be set before any view
 * exists.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.branovex.android.player.PlayerView;
import com.branovex.logutils.Log;
import com.google.vr.sdk.base.GvrView;

public class PlayerView360 extends PlayerView {
    private static final String TAG = "PlayerView360";
    private final InteractionHandler interactionHandler;

    public PlayerView360(Context context) {
        this(context, null);
    }

    public PlayerView360(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView360(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        interactionHandler = new InteractionHandler(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        interactionHandler.onTouchEvent(e);
        // Returning true consumes every touch, so this view keeps getting the rest of each gesture
        // whatever the handler does with it.
        return true;
    }

    @Override
    protected void createSurface() {
        // Fails before any view is built when the plugin flag is unset.
        if (!ThreesixtyPlugin.REGISTERED) {
            String msg = "360 Plugin is not registered! Please call PlayerSDK.register(new ThreesixtyPlugin()) before you initialize the SDK";
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
        // Returns early only if the view is still attached. A view built earlier by getGvrView but
        // never added falls through and is configured and added here.
        if (surfaceView != null && surfaceView.getParent() != null) {
            // Already have a surface view, recycling that one.
            return;
        }

        maybeCreateSurfaceView();

        SurfaceView360VR surfaceView = (SurfaceView360VR) this.surfaceView;
        surfaceView.setStereoModeEnabled(stereoMode);
        setOnCloseButtonListenerInternal();
        // Index 0 places the 360 view beneath any other children of this layout.
        addView(surfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        interactionHandler.attache(surfaceView);
    }

    public GvrView getGvrView() {
        // May build the view without adding it to the layout; a later createSurface reuses that
        // same instance.
        maybeCreateSurfaceView();
        return (SurfaceView360VR) surfaceView;
    }

    @Override
    public void removeSurface() {
        SurfaceView360VR lSurfaceView = (SurfaceView360VR) surfaceView;
        if (lSurfaceView != null) {
            lSurfaceView.shutdown();
            // The controller drops the surface before it is released, in the same order as
            // onSurfaceTextureDestroyed.
            if(surface != null) {
                if (playerController != null) {
                    playerController.setSurface(null);
                }
                surface.release();
                surface = null;
            }
            removeView(surfaceView);
            surfaceView = null;
        }
        // Runs even when no view existed, so the handler is always detached.
        interactionHandler.detach();
        super.removeSurface();
    }

    private boolean stereoMode = false;

    public boolean getStereoModeEnabled() {
        // While a view exists its own state is reported, not the cached field.
        SurfaceView360VR lSurfaceView = (SurfaceView360VR) surfaceView;
        if (lSurfaceView != null) {
            return lSurfaceView.getStereoModeEnabled();
        }
        return stereoMode;
    }

    public void setStereoModeEnabled(boolean aEnabled) {
        SurfaceView360VR lSurfaceView = (SurfaceView360VR) surfaceView;
        // The field is cached even with no view, and createSurface applies it to the next view it
        // builds.
        stereoMode = aEnabled;
        if (lSurfaceView != null) {
            lSurfaceView.setStereoModeEnabled(aEnabled);
        }
    }

    private OnCloseButtonListener mOnCloseButtonListener;

    public void setOnCloseButtonClickListener(OnCloseButtonListener aListener) {
        mOnCloseButtonListener = aListener;
        if (surfaceView != null) {
            setOnCloseButtonListenerInternal();
        }
    }

    private void setOnCloseButtonListenerInternal() {
        // Assumes surfaceView is non-null: createSurface calls this after maybeCreateSurfaceView,
        // and the setter checks first. A null listener passes a null Runnable, which clears the
        // view's listener.
        SurfaceView360VR lSurfaceView = (SurfaceView360VR) surfaceView;
        Runnable lRunnable = null;
        if (mOnCloseButtonListener != null) {
            lRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reads the field at click time, so a later listener change takes effect
                    // through this Runnable.
                    if (mOnCloseButtonListener != null) {
                        mOnCloseButtonListener.OnCloseButtonClick();
                    }
                }
            };
        }
        lSurfaceView.setOnCloseButtonListener(lRunnable);
    }

    private void maybeCreateSurfaceView() {
        if (surfaceView == null) {
            SurfaceView360VR surfaceView = new SurfaceView360VR(getContext());
            surfaceView.setSurfaceTextureListener(textureListener);
            this.surfaceView = surfaceView;
        }
    }

    /**
     * Notified when the close button of the 360 view is clicked.
     */
    public interface OnCloseButtonListener {
        void OnCloseButtonClick();
    }

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            // If the controller or handler is still null, the surface is only stored and is not
            // handed to the player here.
            if (playerController != null && playerHandler != null) {
                playerHandler.run(() -> playerController.setSurface(surface));
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            if (playerController != null) {
                playerController.setSurface(null);
            }
            if (PlayerView360.this.surface != null) {
                PlayerView360.this.surface.release();
                PlayerView360.this.surface = null;
            }
            // Returning true tells TextureView that the SurfaceTexture may be released now that
            // nothing renders into it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
}
