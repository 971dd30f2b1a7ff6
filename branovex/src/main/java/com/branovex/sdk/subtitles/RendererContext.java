/*
 * The drawing surface the subtitle renderer paints through. It reports canvas and video sizes and
 * offers save and restore of state, translation, scaling, clipping, and text, line, rectangle and
 * erase operations.
 */
package com.branovex.sdk.subtitles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface RendererContext {

    int getCanvasWidth();
    int getCanvasHeight();

    int getVideoWidth();
    int getVideoHeight();

    void save();
    void restore();
    void translate(int dx, int dy);
    void scale(float sx, float sy);
    /**
     * Takes a width and height, unlike drawRect and eraseRect, which take right and bottom edges.
     */
    void clipRect(int x, int y, int width, int height);

    void drawTextFragment(float x, float y, @Nullable String textFragment, @NonNull FontContext fontContext);
    void drawLine(int x0, int y0, int x1, int y1, int colorARGB, float strokeWidth);
    void drawRect(int left, int top, int right, int bottom, int colorARGB, float strokeWidth, boolean antiAlias);
    void eraseRect(int left, int top, int right, int bottom);
}
