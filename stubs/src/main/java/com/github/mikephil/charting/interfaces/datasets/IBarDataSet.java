/* Stand-in for MPAndroidChart's IBarDataSet (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.interfaces.datasets;

/** A data set a BarData can hold. */
public interface IBarDataSet {
    int getEntryCount();
}
