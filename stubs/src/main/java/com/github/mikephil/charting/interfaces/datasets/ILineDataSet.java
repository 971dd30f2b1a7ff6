/* Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.interfaces.datasets;

/** A data set a LineData can hold. */
public interface ILineDataSet {
    int getEntryCount();
}
