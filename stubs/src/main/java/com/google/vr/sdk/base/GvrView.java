/* Stand-in for Google VR's GvrView (com.google.vr.sdk.base): only the members this project uses. */
package com.google.vr.sdk.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view in place of the stereo GL view: it keeps what it is given (GL version, renderer,
 * stereo mode, close listener) but starts no GL thread and draws nothing. Queued events run on the
 * view's own thread.
 */
public class GvrView extends FrameLayout {
    /** Draws the two eyes of each frame; never called by this stand-in. */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onRendererShutdown();
    }

    public int eglContextClientVersion;
    public StereoRenderer renderer;
    public Runnable onCloseButtonListener;
    public boolean isShutdown;
    private boolean stereoModeEnabled;

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void queueEvent(Runnable event) {
        post(event);
    }

    public boolean getStereoModeEnabled() {
        return stereoModeEnabled;
    }

    public void setStereoModeEnabled(boolean enabled) {
        stereoModeEnabled = enabled;
    }

    public void setOnCloseButtonListener(Runnable listener) {
        onCloseButtonListener = listener;
    }

    public void shutdown() {
        isShutdown = true;
    }
}
