/*
 * The view a hybrid ad is shown in. Its surface is handed to the tuner player service, which
 * draws the ad's video on it. The ad counts as started once that surface exists and the view is
 * shown; until then the renderers report position 0.
 */
package com.branovex.android.hybridads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HybridAdView extends SurfaceView implements SurfaceHolder.Callback {

    private volatile boolean surfaceAvailable;

    public HybridAdView(@NonNull Context context) {
        this(context, null);
    }

    public HybridAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * @return The surface the ad is drawn on; it is valid only while the ad has started.
     */
    @NonNull
    public Surface getAdSurface() {
        return getHolder().getSurface();
    }

    /**
     * @return Whether the ad surface exists and the view is shown.
     */
    public boolean isAdStarted() {
        return surfaceAvailable && getVisibility() == VISIBLE;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceAvailable = true;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceAvailable = false;
    }
}
