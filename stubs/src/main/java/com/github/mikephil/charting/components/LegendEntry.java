/* Stand-in for MPAndroidChart's LegendEntry (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

import android.graphics.PathEffect;

/** One entry of a custom legend: a label with its form and colour. */
public class LegendEntry {
    public final String label;
    public final Legend.LegendForm form;
    public final float formSize;
    public final float formLineWidth;
    public final PathEffect formLineEffect;
    public final int formColor;

    public LegendEntry(String label, Legend.LegendForm form, float formSize, float formLineWidth,
                       PathEffect formLineEffect, int formColor) {
        this.label = label;
        this.form = form;
        this.formSize = formSize;
        this.formLineWidth = formLineWidth;
        this.formLineEffect = formLineEffect;
        this.formColor = formColor;
    }
}
