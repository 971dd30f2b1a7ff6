/* Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/**
 * A chart view: holds its data, axes, legend and settings, and draws nothing (it is a plain View).
 */
public abstract class Chart<D extends ChartData<?>> extends View {
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final AxisBase xAxis = new AxisBase();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private D data;
    /**
     * Defaults to true here, while MPAndroidChart's bar and line charts start with the grid
     * background off.
     */
    public boolean drawGridBackground = true;
    public boolean drawBorders;
    public boolean touchEnabled = true;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public D getData() {
        return data;
    }

    /**
     * Only stores the data; MPAndroidChart's setData also calls notifyDataSetChanged and redraws,
     * which this stub never does.
     */
    public void setData(D data) {
        this.data = data;
    }

    /** Nothing is cached from the data, so there is nothing to recompute. */
    public void notifyDataSetChanged() {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }
}
