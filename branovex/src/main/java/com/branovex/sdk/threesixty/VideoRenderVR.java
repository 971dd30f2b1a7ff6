package com.branovex.sdk.threesixty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.WindowManager;

import com.branovex.logutils.Log;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

class VideoRenderVR implements GvrView.StereoRenderer, SurfaceTexture.OnFrameAvailableListener {
	public static final String TAG = "CardboardVideoRender";
	
	private boolean updateSurface = false;

	private Scene mScene;
	private SurfaceTexture mSurface;
	private SurfaceView360VR mView;
	private Quaternion mOrientation = new Quaternion();
	private final float[] headRotation = new float[16];

	private double mIncrementRotateX = 0;
	private double mIncrementRotateY = 0;

	VideoRenderVR(SurfaceView360VR view) {
		mView = view;
	}

	public void onSurfaceCreated(EGLConfig eglConfig) {
		WindowManager manager = (WindowManager) mView.getContext().getSystemService(Context.WINDOW_SERVICE);

		if (manager != null) {
			mScene = new Scene(manager.getDefaultDisplay());
			mScene.UpdateViewMatrix(mOrientation);
			mSurface = new SurfaceTexture(mScene.getVideoTexture().mID);
			mSurface.setOnFrameAvailableListener(this);

			mView.onSurfaceTextureAvailable(mSurface, 0, 0);
			synchronized (this) {
				updateSurface = false;
			}
		} else {
			Log.e(TAG, "WINDOW_SERVICE not available. Can not create VR scene!");
		}
	}

	synchronized public void onFrameAvailable(SurfaceTexture surface) {
		updateSurface = true;
	}

	public void setOrientation(Quaternion q) {
		mOrientation = q;
	}

	public void swipeRotate(double degreeX, double degreeY) {
		if (!mView.getStereoModeEnabled()) {
			mIncrementRotateX += degreeX;
			mIncrementRotateY += degreeY;
		}
	}

	/**
	 * Updates the head orientation, the video texture and the view matrix before a frame is drawn.
	 *
	 * @param headTransform The head transformation in the new frame.
	 */
	@Override
	public void onNewFrame(HeadTransform headTransform) {
		headTransform.getQuaternion(headRotation, 0);

		mOrientation.set(headRotation[0], headRotation[1], headRotation[2], headRotation[3]);

		synchronized (this) {
			if (updateSurface && mSurface != null) {
				mSurface.updateTexImage();
				updateSurface = false;
			}
		}

		if (mScene != null) {
			mScene.UpdateViewMatrix(mOrientation);
			mScene.UpdateOffsetMatrix((float) mIncrementRotateX, (float) mIncrementRotateY);
			mIncrementRotateX = 0;
			mIncrementRotateY = 0;
		}
	}

	/**
	 * Draws a frame for an eye.
	 *
	 * @param eye The eye to render. Includes all required transformations.
	 */
	@Override
	public void onDrawEye(Eye eye) {
		if (mScene != null) {
			mScene.draw(eye);
		}
	}

	/**
	 * Called when rendering of a frame has finished.
	 */
	@Override
	public void onFinishFrame(Viewport viewport) {

	}

	/**
	 * Adjusts the OpenGL viewport when the surface size has changed.
	 *
	 * @param width  The new width, in pixels.
	 * @param height The new height, in pixels.
	 */
	@Override
	public void onSurfaceChanged(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onRendererShutdown() {
		if (mSurface != null) {
			mSurface.setOnFrameAvailableListener(null);
		}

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
