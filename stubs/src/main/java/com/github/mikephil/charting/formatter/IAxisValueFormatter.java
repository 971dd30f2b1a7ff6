/* Stand-in for MPAndroidChart's IAxisValueFormatter (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into its label. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
