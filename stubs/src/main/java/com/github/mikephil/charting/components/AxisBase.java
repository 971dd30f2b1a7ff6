/* Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** An axis of a chart: its settings as given and the limit lines added to it. */
public class AxisBase {
    public boolean enabled = true;
    public boolean drawLabels = true;
    public boolean drawAxisLine = true;
    public boolean drawGridLines = true;
    /**
     * Starts at 0, a fully transparent colour, unlike MPAndroidChart, whose axis text starts
     * black.
     */
    public int textColor;
    public Float axisMinimum;
    public IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    /**
     * Only records the minimum; MPAndroidChart also recomputes the axis range from it.
     */
    public void setAxisMinimum(float minimum) {
        axisMinimum = minimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeLimitLine(LimitLine line) {
        limitLines.remove(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }
}
