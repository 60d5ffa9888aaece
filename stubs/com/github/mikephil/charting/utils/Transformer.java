// Stand-in for MPAndroidChart (not served): maps values to pixels with the x axis and one y axis'
// current ranges and the chart's content area.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

public class Transformer {
    private final XAxis xAxis;
    private final YAxis yAxis;
    private final RectF content;

    public Transformer(XAxis xAxis, YAxis yAxis, RectF content) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.content = content;
    }

    public MPPointD getPixelForValues(float x, float y) {
        float xRange = xAxis.mAxisMaximum - xAxis.mAxisMinimum;
        float yRange = yAxis.mAxisMaximum - yAxis.mAxisMinimum;
        double px = content.left + (xRange == 0 ? 0 : (x - xAxis.mAxisMinimum) / xRange * content.width());
        double py = content.bottom - (yRange == 0 ? 0 : (y - yAxis.mAxisMinimum) / yRange * content.height());
        return new MPPointD(px, py);
    }
}
