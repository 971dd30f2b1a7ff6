/*
 * Base for chart lines that sample a value over time and show it on a sliding window ending at
 * now. Subclasses push values through addTimedDataPoint between attach and detach. Each getDataSet
 * call prunes samples older than the plotter's window and rewrites every entry's x as seconds
 * before now. The lists data and entries stay parallel index for index, apart from one synthetic
 * right-edge entry that is removed at the start of the next call.
 */
package com.branovex.sdk.debug.metric;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.branovex.android.player.PlayerController;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Metric {

    /**
     * Overall list of data points
     */
    private final List<DataSample> data = new LinkedList<>();

    /**
     * Entries for the view
     */
    private final List<Entry> entries = new LinkedList<>();

    /**
     * Built over the entries list, so addEntry and removeFirst on it change entries directly,
     * which keeps the index loop in getDataSet valid.
     */
    protected final LineDataSet dataSet;

    private final boolean extendToRightEdge;
    private final boolean keepLastDroppedValue;
    private final boolean replicateLastValue;

    private Plotter plotter;
    protected PlayerController playerController;

    /**
     * -1 marks that no value has been recorded since attach, so a real value of -1 is never
     * replicated.
     */
    private float lastValue;
    private boolean extendedRightEdge;

    public Metric(@ColorInt int color, YAxis.AxisDependency axisDependency) {
        // getLabel and the three hooks below run from this constructor, before subclass fields are
        // set, so overrides must return constants rather than read subclass state.
        dataSet = new LineDataSet(entries, getLabel());
        dataSet.setColor(color);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(1.0f);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawValues(false);
        dataSet.setAxisDependency(axisDependency);

        extendToRightEdge = extendToRightEdge();
        keepLastDroppedValue = keepLastDroppedValue();
        replicateLastValue = replicateLastValue();
    }

    protected void addTimedDataPoint(float value) {
        long now = System.currentTimeMillis();
        // With replication on, the previous value is recorded again at the same timestamp, so the
        // line steps straight up or down instead of sloping between samples.
        if (replicateLastValue && lastValue != -1.0f) {
            data.add(new DataSample(now, lastValue));
            // x is a placeholder here; getDataSet sets the real relative time.
            dataSet.addEntry(new Entry(0, lastValue));
        }
        lastValue = value;
        data.add(new DataSample(now, lastValue));
        dataSet.addEntry(new Entry(0, lastValue));
    }

    public LineDataSet getDataSet() {

        long now = System.currentTimeMillis();
        // Needs attach first, since plotter is read here; e.g. with a 30000 ms window, samples
        // older than now minus 30000 are cut.
        long oldestTimestampAllowed = now - plotter.getMaximumDataAgeMs();

        // First remove all data points that are too old
        Iterator<DataSample> it = data.iterator();
        DataSample lastDropped = null;
        while(it.hasNext()) {
            DataSample sample = it.next();
            // Samples are appended in increasing wall-clock order, so the first young-enough
            // sample ends the scan.
            if (sample.timestamp < oldestTimestampAllowed) {
                lastDropped = sample;
                it.remove();

                // Removing the matching first entry keeps entries aligned with data.
                dataSet.removeFirst();

            } else {
                break;
            }
        }

        if (data.size() > 0) {
            // Replace the first entry with one for the oldest remaining sample
            dataSet.removeFirst();
            DataSample dataSample = data.get(0);
            dataSet.addEntryOrdered(new Entry((dataSample.timestamp - now) / 1000.0f, dataSample.value));
        }

        // Remove the last entry if we've been extending to the right edge and we're not anymore
        if (extendedRightEdge) {
            // That entry has no sample behind it; it must go before the loop below, which indexes
            // entries by sample position.
            dataSet.removeLast();
            extendedRightEdge = false;
        }

        // Update the entries to the current relative time of their samples
        for (int i = 0; i < data.size(); ++i) {
            Entry entry = entries.get(i);
            DataSample dataSample = data.get(i);
            // E.g. a sample taken 2500 ms ago gets x = -2.5.
            entry.setX((dataSample.timestamp - now) / 1000.0f);
            entry.setY(dataSample.value);
        }

        // We've been asked to keep the last dropped value, we make sure it's still there
        if (keepLastDroppedValue && lastDropped != null) {
            // The newest dropped value is pinned at the window's left edge, e.g. x = -30.0 for a
            // 30000 ms window. This sample is stored too, so it falls out on the next call and is
            // replaced by whatever was dropped then.
            data.add(0, new DataSample(now - plotter.getMaximumDataAgeMs(), lastDropped.value));
            // Place the last dropped value at the left edge
            dataSet.addEntryOrdered(new Entry((float) -plotter.getMaximumDataAgeMs() / 1000, lastDropped.value));
        }

        // We've been asked to extend to the right edge
        if (data.size() > 0 && extendToRightEdge) {
            // Repeats the latest value at x = 0 so the line reaches now.
            dataSet.addEntry(new Entry(0, data.get(data.size() - 1).value));
            extendedRightEdge = true;
        }

        return dataSet;
    }

    protected abstract void register(@NonNull PlayerController playerController);

    protected abstract void unregister(@NonNull PlayerController playerController);

    protected abstract String getLabel();

    protected boolean replicateLastValue() {
        return false;
    }

    protected boolean keepLastDroppedValue() {
        return false;
    }

    protected boolean extendToRightEdge() {
        return false;
    }

    protected void invalidate() {
        plotter.requestPlot(this);
    }


    /**
     * Attaching again detaches first, so the old controller is unregistered before the new one is
     * registered; lastValue resets so replication starts fresh.
     */
    public void attach(@NonNull Plotter plotter, PlayerController playerController) {
        if (this.playerController != null ) {
            detach();
        }
        this.plotter = plotter;
        this.playerController = playerController;
        dataSet.setLabel(getLabel());
        lastValue = -1.0f;
        register(playerController);
    }

    public void detach() {
        // Unregister runs before the fields are cleared, so the subclass still has the controller
        // while removing pending work.
        unregister(playerController);
        playerController = null;
        plotter = null;
    }

    private static class DataSample {

        long timestamp;
        float value;

        DataSample(long timestamp, float value) {
            this.value = value;
            this.timestamp = timestamp;
        }

    }

    /**
     * The host drawing the chart: it supplies the window length in ms and receives plot requests
     * from invalidate.
     */
    public interface Plotter {
        void requestPlot(Metric metric);

        long getMaximumDataAgeMs();
    }

}
