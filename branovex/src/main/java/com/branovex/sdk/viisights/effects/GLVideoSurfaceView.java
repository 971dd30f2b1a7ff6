/*
 * The video view of GLPlayerView: a TextureView whose SurfaceTexture the player renders into. The
 * player view's texture listener gets the texture's life cycle, and setEffectVisible lays a colour
 * effect (the picture drawn without colour) over the video through the view's layer paint, or takes
 * it away again.
 */
package com.branovex.sdk.viisights.effects;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.TextureView;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;

class GLVideoSurfaceView extends TextureView {

    GLVideoSurfaceView(Context context) {
        super(context);
    }

    /**
     * Hands the texture's life cycle to the listener; the controller, if any, gets its surface
     * from that listener.
     */
    void initialize(SurfaceTextureListener listener, @Nullable PlayerController playerController) {
        setSurfaceTextureListener(listener);
    }

    void setEffectVisible(boolean show) {
        Paint paint = null;
        if (show) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        setLayerPaint(paint);
    }
}
