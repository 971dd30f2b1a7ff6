/*
 * A Google VR GvrView that draws 360 video in stereo through a VideoRenderVR. Orientation and
 * swipe input are queued onto the GL thread for that renderer. The renderer reports its
 * SurfaceTexture here when the surface is created and asks here before releasing it at shutdown.
 * An optional listener receives both calls.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.google.vr.sdk.base.GvrView;

public class SurfaceView360VR extends GvrView implements SurfaceView360 {
    private final VideoRenderVR renderer;
    private TextureView.SurfaceTextureListener textureListener;

    public SurfaceView360VR(Context context) {
        this(context, null);
    }

    public SurfaceView360VR(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 2 context version must be set before setRenderer.
        setEGLContextClientVersion(2);
        renderer = new VideoRenderVR(this);
        setRenderer(renderer);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    public void setOrientation(@NonNull final Quaternion q) {
        // VideoRenderVR replaces this orientation with the head transform's quaternion on every
        // new frame, so a value set here lasts only until that frame.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setOrientation(q);
            }
        });
    }

    @Override
    public void swipeRotate(final double degreeX, final double degreeY) {
        // The renderer adds these angles only while stereo mode is off. It applies the total at
        // the next frame and then resets it to zero.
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

    /**
     * VideoRenderVR passes a width and height of 0 here.
     */
    void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (textureListener != null)
            textureListener.onSurfaceTextureAvailable(surface, width, height);
    }

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // A true result, including when no listener is set, lets VideoRenderVR release its
        // SurfaceTexture at shutdown. False leaves the texture unreleased.
        return textureListener == null || textureListener.onSurfaceTextureDestroyed(surface);
    }
}
