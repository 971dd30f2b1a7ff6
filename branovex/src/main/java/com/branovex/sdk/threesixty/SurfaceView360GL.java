/*
 * A GLES 2 surface view that hands rendering to a VideoRender and passes orientation and swipe
 * input to it on the GL thread. It also passes surface-texture availability and destruction on to
 * an optional TextureView.SurfaceTextureListener. The renderer is attached when the view joins a
 * window and detached after the superclass detaches.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

class SurfaceView360GL extends GLSurfaceView implements SurfaceView360 {

    private final VideoRender renderer;
    private TextureView.SurfaceTextureListener textureListener;

    public SurfaceView360GL(Context context) {
        this(context, null);
    }

    public SurfaceView360GL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version to be set before setRenderer, or setRenderer
        // fails.
        setEGLContextClientVersion(2);
        renderer = new VideoRender(this);
        setRenderer(renderer);
        // In this mode a frame is drawn only when the surface is created or a render is requested,
        // not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onAttachedToWindow() {
        renderer.attach(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.detach();
    }

    @Override
    public void setOrientation(@NonNull final Quaternion q) {
        // queueEvent runs the update on the GL render thread, so the renderer's orientation is
        // changed on the thread that draws with it.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOrientation(q);
            }
        });
    }

    @Override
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
        if (textureListener != null) textureListener.onSurfaceTextureAvailable(surface, width, height);
    }

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // With no listener this returns true. Otherwise it returns the listener's answer, where
        // true, as with TextureView, means the texture may be released.
        return textureListener == null || textureListener.onSurfaceTextureDestroyed(surface);
    }
}
