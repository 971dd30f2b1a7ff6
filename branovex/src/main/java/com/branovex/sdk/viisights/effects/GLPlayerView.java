/*
 * A PlayerView that renders video through a GLVideoSurfaceView backed by a texture. When that
 * view's SurfaceTexture becomes available, a Surface is wrapped around it and handed to the player
 * controller. When the texture is destroyed or the surface is removed, the controller is detached
 * and the Surface is released. setEffectVisible forwards to the GL view.
 */
package com.branovex.sdk.viisights.effects;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.branovex.android.player.PlayerView;

public class GLPlayerView extends PlayerView {

    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
            surface = new Surface(surfaceTexture);
            // With no controller yet, the new Surface is only stored in the inherited field.
            if (playerController != null) {
                playerController.setSurface(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The controller is detached before the Surface is released so it never renders into a
            // released Surface.
            if (playerController != null) {
                playerController.setSurface(null);
            }

            if (surface != null) {
                surface.release();
                surface = null;
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

    public GLPlayerView(Context context) {
        super(context);
    }

    public GLPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void createSurface() {
        // Repeated calls reuse the existing surface view.
        if (surfaceView != null) {
            return;
        }
        GLVideoSurfaceView surfaceView = new GLVideoSurfaceView(getContext());
        surfaceView.initialize(textureListener, getPlayerController());
        // Index 0 places the video view beneath any other children of the container.
        videoContainer.addView(surfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.surfaceView = surfaceView;
    }

    @Override
    public void removeSurface() {
        // The current Surface is captured first so it can be released after the superclass has
        // done its own removal.
        Surface glSurface = surface;
        super.removeSurface();
        if (glSurface != null) {
            glSurface.release();
        }
    }

    public void setEffectVisible(boolean show) {
        // Does nothing before createSurface has run; the cast relies on createSurface having built
        // a GLVideoSurfaceView.
        if (surfaceView != null) {
            ((GLVideoSurfaceView) surfaceView).setEffectVisible(show);
        }
    }

}
