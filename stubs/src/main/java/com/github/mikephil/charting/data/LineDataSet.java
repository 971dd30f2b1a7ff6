/* Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A series drawn as a line; the drawing settings are kept as given. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { STEPPED }

    public YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    /**
     * Null until set, unlike MPAndroidChart, whose line data sets start in linear mode.
     */
    public Mode mode;
    public int circleColor;
    /**
     * Starts at 0, as does fillAlpha; MPAndroidChart defaults the circle radius to 8 and the fill
     * alpha to 85.
     */
    public float circleRadius;
    public boolean drawCircles = true;
    public boolean drawCircleHole = true;
    public boolean drawFilled;
    public int fillAlpha;
    public boolean drawHighlightIndicators = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Inserts the entry before the first entry with a larger x. */
    public void addEntryOrdered(Entry entry) {
        int i = 0;
        while (i < entries.size() && entries.get(i).getX() <= entry.getX()) {
            i++;
        }
        entries.add(i, entry);
    }

    public boolean removeFirst() {
        return !entries.isEmpty() && entries.remove(0) != null;
    }

    public boolean removeLast() {
        return !entries.isEmpty() && entries.remove(entries.size() - 1) != null;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        drawCircleHole = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }
}
