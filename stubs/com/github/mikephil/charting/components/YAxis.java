// Stand-in for MPAndroidChart (not served): a y axis on the left or right of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency axisDependency;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
        mAxisMaximum = 100f;
    }

    public AxisDependency getAxisDependency() { return axisDependency; }
}
