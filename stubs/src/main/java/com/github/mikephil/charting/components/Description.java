/* Stand-in for MPAndroidChart's Description (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.components;

/** The description text of a chart; only whether it is shown. */
public class Description {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
