/* Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.data;

/** A stacked bar: its values, and their sum as y. */
public class BarEntry extends Entry {
    private float[] vals;

    public BarEntry(float x, float[] vals) {
        super(x, 0f);
        setVals(vals);
    }

    public float[] getVals() {
        return vals;
    }

    public void setVals(float[] vals) {
        this.vals = vals;
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        setY(sum);
    }
}
