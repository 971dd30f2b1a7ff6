/* Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;

/** The bar series of a bar chart. */
public class BarData extends ChartData<IBarDataSet> {
    public BarData(IBarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
