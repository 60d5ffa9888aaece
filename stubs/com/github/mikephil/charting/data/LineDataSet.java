// Stand-in for MPAndroidChart (not served): one line's entries (the caller's list, kept by reference) and style.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.components.YAxis;
import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> values;
    private String label;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values == null ? new ArrayList<>() : values;
        this.label = label;
    }

    public List<Entry> getValues() { return values; }
    public void addEntry(Entry e) { values.add(e); }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency == null ? YAxis.AxisDependency.LEFT : dependency;
    }
    /** Only lines are drawn: no values and no circles. */
    public void setDrawValues(boolean enabled) { }
    public void setDrawCircles(boolean enabled) { }
    public void notifyDataSetChanged() { }

    /** Every entry whose x is exactly xValue, in order. */
    public List<Entry> getEntriesForXValue(float xValue) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : values) if (e.getX() == xValue) found.add(e);
        return found;
    }
}
