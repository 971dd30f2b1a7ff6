/*
 * The seek bar of the player controls with marks on its track, for example where interstitials
 * start. Each mark is a fraction of the bar's length (0 at the start, 1 at the end), drawn as a
 * short bar over the track; setting a new list replaces the marks and an empty list clears them.
 */
package com.branovex.sdk.playerui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MarkedSeekBar extends SeekBar {
    private final Paint markPaint = new Paint();
    @NonNull
    private List<Float> marks = new ArrayList<>();

    public MarkedSeekBar(Context context) {
        this(context, null);
    }

    public MarkedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(Color.YELLOW);
    }

    public void setMarks(@NonNull List<Float> marks) {
        this.marks = new ArrayList<>(marks);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float half = getResources().getDisplayMetrics().density * 2;
        float centerY = getHeight() / 2f;
        for (float mark : marks) {
            float x = getPaddingLeft() + mark * width;
            canvas.drawRect(x - half, centerY - 2 * half, x + half, centerY + 2 * half, markPaint);
        }
    }
}
