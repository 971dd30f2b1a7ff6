/*
 * Shows 360 video in a GLSurfaceView. onSurfaceCreated builds a Scene, wraps its video texture in
 * a SurfaceTexture and hands that to the view; onFrameAvailable then marks each new frame and
 * requests a render. onDrawFrame latches the frame, applies the latest orientation and the swipe
 * rotation gathered since the last frame, and draws. updateSurface is shared between the frame
 * callback and the GL thread and is guarded by this object's monitor. detach() tears the surface
 * down, and attach() must supply a view before the surface is created again.
 */
package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private boolean updateSurface = false;

    private Scene mScene;
    private SurfaceTexture mSurface;
    private SurfaceView360GL mView;
    private Quaternion mOrientation = new Quaternion();
    /**
     * Swipe degrees summed by swipeRotate until the next onDrawFrame applies and clears them.
     */
    private double mIncrementRotateX = 0;
    private double mIncrementRotateY = 0;

    public VideoRender(SurfaceView360GL view) {
        mView = view;
    }

    /**
     * Gives back the view that detach() let go of, before a re-attached view creates its surface
     * again.
     */
    void attach(SurfaceView360GL view) {
        mView = view;
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Needs a non-null mView, so after detach() a call to attach() must come first.
        mScene = new Scene(((WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        mScene.UpdateViewMatrix(mOrientation);
        mSurface = new SurfaceTexture(mScene.getVideoTexture().mID);
        mSurface.setOnFrameAvailableListener(this);
        mView.onSurfaceTextureAvailable(mSurface, 0 , 0);
        synchronized(this) {
            updateSurface = false;
        }
    }

    synchronized public void onFrameAvailable(SurfaceTexture surface) {
        updateSurface = true;
        if(mView != null) {
            mView.requestRender();
        }
    }

    public void setOrientation(Quaternion q) {
        mOrientation = q;
    }

    void swipeRotate(double degreeX, double degreeY){

        mIncrementRotateX += degreeX;
        mIncrementRotateY += degreeY;

    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    public void onDrawFrame(GL10 unused) {

        synchronized(this) {
            // updateTexImage must run on the GL thread with the context current, which onDrawFrame
            // provides. The flag prevents latching again when no new frame has arrived.
            if(updateSurface && mSurface != null) {
                mSurface.updateTexImage();
                updateSurface = false;
            }
        }

        if(mScene != null){
            mScene.UpdateViewMatrix(mOrientation);
            // Runs after UpdateViewMatrix because the offset axes are read from the view matrix
            // built for this frame.
            mScene.UpdateOffsetMatrix((float)mIncrementRotateX, (float)mIncrementRotateY);
            mIncrementRotateX = 0;
            mIncrementRotateY = 0;
            mScene.draw();
        }
    }

    void detach(){

        if(mSurface != null) {
            // Removing the listener first stops frames that arrive during teardown from calling
            // requestRender.
            mSurface.setOnFrameAvailableListener(null);
        }

        // The SurfaceTexture is released here only when no view is attached or when the view's
        // onSurfaceTextureDestroyed returns true.
        if (mView == null || mView.onSurfaceTextureDestroyed(mSurface)) {
            if (mSurface != null) {
                mSurface.release();
            }
        }

        mSurface = null;
        if (mScene != null) {
            mScene.detach();
        }
        mScene = null;
        mView = null;
    }
}
