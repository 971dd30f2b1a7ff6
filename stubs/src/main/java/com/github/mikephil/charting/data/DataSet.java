/* Stand-in for MPAndroidChart's DataSet (com.github.mikephil.charting): only the members this project uses. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** A labelled series: works on the very entry list it is given, and keeps its colours. */
public abstract class DataSet<T extends Entry> {
    protected final List<T> entries;
    private String label;
    public boolean drawValues = true;
    public final List<Integer> colors = new ArrayList<>();

    protected DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public boolean addEntry(T entry) {
        return entries.add(entry);
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        this.colors.addAll(colors);
    }
}
