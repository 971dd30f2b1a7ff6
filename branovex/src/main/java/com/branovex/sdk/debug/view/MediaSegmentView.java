/*
 * A thin timeline bar for one row of the downloads list: the whole width stands for the content's
 * duration and the segment the row loaded, from its start to its end time, is filled in the given
 * colour over a grey track.
 */
package com.branovex.sdk.debug.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

public class MediaSegmentView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint segmentPaint = new Paint();
    private long startMs;
    private long endMs;
    private long durationMs;

    public MediaSegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.DKGRAY);
    }

    public void setTimes(long startMs, long endMs, long durationMs, @ColorInt int color) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.durationMs = durationMs;
        segmentPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        if (durationMs > 0) {
            float left = getWidth() * Math.min(startMs, durationMs) / (float) durationMs;
            float right = getWidth() * Math.min(endMs, durationMs) / (float) durationMs;
            canvas.drawRect(left, 0, Math.max(right, left + 1), getHeight(), segmentPaint);
        }
    }
}
