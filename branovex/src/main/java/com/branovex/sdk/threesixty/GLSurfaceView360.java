/*
 * Sets up a GLES 2.0 surface drawn by a VideoRender and passes touches, orientation changes and
 * swipe rotations to the GL thread with queueEvent; frames are drawn only on request, and
 * detaching from the window detaches both helpers.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

class GLSurfaceView360 extends GLSurfaceView {
    private final VideoRender renderer;
    private final InteractionHandler interactionHandler;
    private TextureView.SurfaceTextureListener textureListener;

    public GLSurfaceView360(Context context) {
        this(context, null);
    }

    public GLSurfaceView360(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer so the EGL context is created for OpenGL ES 2.0, matching
        // the GLES20 calls used to draw.
        setEGLContextClientVersion(2);

        renderer = new VideoRender(GLSurfaceView360.this);
        setRenderer(renderer);

        interactionHandler = new InteractionHandler(context);
        // Comes after setRenderer, because GLSurfaceView has no render thread to configure until a
        // renderer is set.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        interactionHandler.detach();
        renderer.detach();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // The framework may recycle the event once this method returns, so the queued runnable
        // works on a copy and recycles that copy itself.
        final MotionEvent copy = MotionEvent.obtain(e);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                interactionHandler.onTouchEvent(copy);
                copy.recycle();
            }
        });

        // Every touch is consumed, so this view keeps getting the rest of each gesture.
        return true;
    }

    public void setOrientation(final Quaternion q) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOrientation(q);
            }
        });
    }

    public void swipeRotate(final double degreeX, final double degreeY) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.swipeRotate(degreeX, degreeY);
            }
        });
    }

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        this.textureListener = listener;
    }

    void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (textureListener != null) {
            textureListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (textureListener != null) {
            return textureListener.onSurfaceTextureDestroyed(surface);
        }

        // With no listener set, this reports true.
        return true;
    }
}
