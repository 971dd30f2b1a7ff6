/*
 * Adapts drawing requests to an Android Canvas that SubtitlesView hands over before each render
 * pass, and every draw or transform call does nothing until a canvas has been set. The context
 * also holds the measured video size and the current override style. drawTextFragment passes both
 * to TextRenderer, together with the ratio of canvas width to video width. The line and rect
 * paints are reused across calls, so each draw overwrites their colour, style and alpha.
 */
package com.branovex.sdk.subtitles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.subtitles.presentation.SubtitlesStyle;

public class SubtitlesRenderContext implements RendererContext {

    @NonNull
    final Context context;

    @Nullable
    private Canvas subtitlesCanvas;

    /**
     * Stays 0 until setMeasuredVideoDimensions is called, and drawTextFragment treats a zero width
     * as a scale of 1.
     */
    private int videoWidth = 0;

    private int videoHeight = 0;

    /**
     * Package-visible so that SubtitlesView can re-apply the last style when a new parser helper
     * is attached.
     */
    @Nullable
    SubtitlesStyle overrideStyle;

    @NonNull
    private final Paint linePaint;

    @NonNull
    private final Paint rectPaint;

    SubtitlesRenderContext(@NonNull Context context) {
        this.context = context;
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        rectPaint = new Paint();
    }

    /**
     * Only the reference is kept, and SubtitlesView replaces it on every onDraw with the canvas of
     * its offscreen bitmap.
     */
    void setCanvas(@NonNull Canvas canvas) {
        this.subtitlesCanvas = canvas;
    }

    void onStyleChange(@Nullable SubtitlesStyle overrideStyle) {
        this.overrideStyle = overrideStyle;
    }

    void setMeasuredVideoDimensions(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    @Override
    public int getCanvasWidth() {
        // Returns 0 while no canvas is set, so callers see an empty area rather than failing on
        // null.
        return subtitlesCanvas != null ? subtitlesCanvas.getWidth() : 0;
    }

    @Override
    public int getCanvasHeight() {
        return subtitlesCanvas != null ? subtitlesCanvas.getHeight() : 0;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void save() {
        if (subtitlesCanvas == null) return;
        subtitlesCanvas.save();
    }

    @Override
    public void restore() {
        if (subtitlesCanvas == null) return;
        subtitlesCanvas.restore();
    }

    @Override
    public void translate(int x, int y) {
        if (subtitlesCanvas == null) return;
        subtitlesCanvas.translate(x, y);
    }

    @Override
    public void scale(float x, float y) {
        if (subtitlesCanvas == null) return;
        subtitlesCanvas.scale(x, y);
    }

    @Override
    public void clipRect(int left, int top, int right, int bottom) {
        if (subtitlesCanvas == null) return;
        subtitlesCanvas.clipRect(left, top, right, bottom);
    }

    @Override
    public void drawTextFragment(float x, float y, @Nullable String text, @NonNull FontContext context) {
        if (subtitlesCanvas == null) return;
        // The scale is canvas width over video width, so a 1920 px canvas over a 960 px video
        // gives 2.0, and a video width of 0 gives 1 to avoid dividing by zero.
        TextRenderer textRenderer = new TextRenderer(x, y, text, context, subtitlesCanvas, this.overrideStyle, this.videoWidth == 0 ? 1 : (float) getCanvasWidth() / (float)this.videoWidth);
        textRenderer.drawText();
    }

    @Override
    public void drawLine(int startX, int startY, int stopX, int stopY, int color, float opacity) {
        // A colour of 0 or an opacity of 0 or less draws nothing, and alpha is set after the
        // colour because Paint.setColor also replaces alpha; for example, opacity 0.5 gives
        // round(127.5) = 128.
        if (subtitlesCanvas == null || color == 0 || opacity <= 0) return;
        linePaint.setColor(color);
        linePaint.setAlpha(Math.round(opacity * 255));
        subtitlesCanvas.drawLine(startX, startY, stopX, stopY, linePaint);
    }

    @Override
    public void drawRect(int left, int top, int right, int bottom, int color, float opacity, boolean isFilled) {
        if (subtitlesCanvas == null || color == 0 || opacity <= 0) return;
        rectPaint.setColor(color);
        // The style is set on every call because the same paint serves both filled and outlined
        // rectangles.
        rectPaint.setStyle(isFilled ? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(opacity * 255));
        subtitlesCanvas.drawRect(left, top, right, bottom, rectPaint);
    }

    @Override
    public void eraseRect(int left, int top, int right, int bottom) {
        if (subtitlesCanvas == null) return;

        // Clipping to the rectangle before drawing with CLEAR makes only the pixels inside it
        // transparent, and save and restore keep the clip from affecting later draws.
        Rect rect = new Rect(left, top, right, bottom);
        this.subtitlesCanvas.save();
        this.subtitlesCanvas.clipRect(rect);
        this.subtitlesCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.subtitlesCanvas.restore();
    }

    private void drawRectImpl(int left, int top, int right, int bottom, int color, float opacity, boolean isFilled) {
        if (subtitlesCanvas == null || color == 0 || opacity <= 0) return;
        rectPaint.setColor(color);
        rectPaint.setStyle(isFilled ? Paint.Style.FILL : Paint.Style.STROKE);
        rectPaint.setAlpha(Math.round(opacity * 255));
        subtitlesCanvas.drawRect(left, top, right, bottom, rectPaint);
    }
}
