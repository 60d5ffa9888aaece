// Stand-in for MPAndroidChart (not served): the chart's data sets (the caller's list, kept by reference).
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;
    private boolean highlightEnabled = true;

    public LineData(List<LineDataSet> dataSets) { this.dataSets = dataSets; }

    public List<LineDataSet> getDataSets() { return dataSets; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
}
