/* Stand-in for MPAndroidChart's LimitLine (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

/** A line drawn across the chart at one axis value, with an optional label. */
public class LimitLine {
    private final float limit;
    private final String label;
    public int lineColor;
    public float lineWidth;
    public int textColor;

    public LimitLine(float limit) {
        this(limit, "");
    }

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
