/*
 * Draws one line of subtitle text onto a Canvas at (x, y). drawText first paints an edge effect
 * chosen by the font context's edgeType, then draws the text with the context's own paint on top,
 * so the fill covers the middle of the edge. Edge drawing works on copies of that paint, so the
 * shared TextPaint keeps its style, color and shadow for the fill pass.
 */
package com.branovex.sdk.subtitles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;

import com.branovex.subtitles.presentation.SubtitlesStyle;

class TextRenderer {

    static final int UNIFORM_OUTLINE_COLOR = 0xFF000000;
    static final int UNIFORM_OUTLINE_THICKNESS_PX = 1;

    private final float x;
    private final float y;
    @Nullable
    private final String text;
    @NonNull
    private final FontContext fontContext;
    @NonNull
    private final Canvas canvas;
    @Nullable
    private final SubtitlesStyle overrideStyle;
    private final float videoToDeviceScaleX;

    TextRenderer(float x, float y, @Nullable String text, @NonNull FontContext fontContext, @NonNull Canvas canvas, @Nullable SubtitlesStyle overrideStyle, float videoToDeviceScaleX) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.fontContext = fontContext;
        this.canvas = canvas;
        this.overrideStyle = overrideStyle;
        this.videoToDeviceScaleX = videoToDeviceScaleX;
    }

    void drawText() {
        // Null or empty text draws nothing, not even the edge, and drawTextFragmentEdge relies on
        // this for its non-null text.
        if(text == null || text.isEmpty()) {
            return;
        }
        drawTextFragmentEdge(fontContext.edgeType, fontContext.outlineColorARGB);
        canvas.drawText(text, x, y, fontContext.textPaint);
    }

    private void drawTextFragmentEdge(int edgeType, int edgeColor) {
        assert text != null;
        TextPaint textPaint = new TextPaint(fontContext.textPaint);

        // 1: outline, 2: drop shadow, 3: raised, 4: depressed
        switch (edgeType) {
            case 1:
                drawTextOutline(edgeColor, fontContext.outlineThicknessPx, fontContext.outlineBlurRadiusPx);
                break;
            // The shadow is offset 3 px right and 3 px down with a 5 px blur, and it is set only
            // on the copied paint.
            case 2:
                // TODO: use outlineBlurRadiusPx as blur radius pixel size
                textPaint.setShadowLayer(5.0f, 3f, 3f, edgeColor);
                canvas.drawText(text, x, y, textPaint);
                break;
            // Draws two darkened copies below the baseline. The first is at y + 2, darkened by
            // 0x30 per channel, and the second is at y + 1, darkened by 0x20, so the lighter copy
            // lies nearer the fill.
            case 3:
                for (int n = 3; n >= 2; n--) {
                    textPaint.setColor(darkenColor(edgeColor, n));
                    canvas.drawText(text, x, y + n - 1, textPaint);
                }
                break;
            // A single copy 2 px above the baseline, darkened by 0x30 per channel, peeks out over
            // the fill.
            case 4:
                textPaint.setColor(darkenColor(edgeColor, 3));
                canvas.drawText(text, x, y - 2, textPaint);
                break;
        }
    }

    private void drawTextOutline(int colorARGB, int thicknessPx, int blurRadiusPx) {
        // A color of 0 (fully transparent) or a thickness of 0 means no outline.
        if(colorARGB == 0 || thicknessPx == 0 || text == null || text.isEmpty()) {
            //no outline color or thickness, so nothing to do
            return;
        }

        // Round the outline width up to whole device pixels.
        float outlineThickness = thicknessPx;
        // Rounds the width to whole device pixels. With thickness 1 and scale 1.5, ceil(1.5) = 2
        // device pixels, which is stored as 2 / 1.5 ≈ 1.33 in video units. A scale of 0 skips this
        // step so nothing is divided by zero.
        if (videoToDeviceScaleX != 0) {
            outlineThickness = (float) (Math.ceil(outlineThickness * videoToDeviceScaleX) / videoToDeviceScaleX);
        }
        // A stroke is centred on the glyph edge and the later fill covers its inner half, so
        // doubling keeps the full thickness visible outside the glyph; 1.33 becomes a stroke width
        // of 2.67.
        outlineThickness *= 2;
        TextPaint textPaint = new TextPaint(fontContext.textPaint);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(outlineThickness);
        textPaint.setColor(colorARGB);
        // TODO: use outlineBlurRadiusPx as blur radius pixel size
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Subtracts numShades × 0x10 from red, green and blue, clamps each at 0 and keeps alpha. For
     * example, 0xFF808080 with 3 shades gives 0xFF505050, while 0xFF202020 with 3 shades clamps to
     * 0xFF000000.
     */
    static int darkenColor(int colorARGB, int numShades) {
        final int DARKEN_COLOR_SHADE_MULTIPLIER = 0x10;
        int shadeDiff = numShades * DARKEN_COLOR_SHADE_MULTIPLIER;
        int a = Color.alpha(colorARGB);
        int r = Math.max(0, Color.red(colorARGB) - shadeDiff);
        int g = Math.max(0, Color.green(colorARGB) - shadeDiff);
        int b = Math.max(0, Color.blue(colorARGB) - shadeDiff);
        return Color.argb(a, r, g, b);
    }
}
