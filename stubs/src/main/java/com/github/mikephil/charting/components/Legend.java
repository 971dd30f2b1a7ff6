/* Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** The legend of a chart: whether it is shown, its text colour and any custom entries. */
public class Legend {
    public enum LegendForm { DEFAULT }

    public boolean enabled = true;
    public int textColor;
    public final List<LegendEntry> customEntries = new ArrayList<>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setCustom(List<LegendEntry> entries) {
        customEntries.clear();
        customEntries.addAll(entries);
    }
}
