/* Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

/** A value axis, on the left or the right of a chart. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    public final AxisDependency side;

    public YAxis(AxisDependency side) {
        this.side = side;
    }
}
