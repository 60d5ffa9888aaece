// Stand-in for MPAndroidChart (not served): a view inflated from a layout that the chart draws at
// the highlighted entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        measureAndLayout();
    }

    public void setChartView(LineChart chart) { chartView = chart; }
    public LineChart getChartView() { return chartView; }

    public MPPointF getOffset() { return new MPPointF(0f, 0f); }

    /** Called with the entry to show; subclasses set their texts, then call this to re-measure. */
    public void refreshContent(Entry e, Highlight highlight) { measureAndLayout(); }

    private void measureAndLayout() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Draws the box at the point moved by getOffset(), shifted where needed to stay inside the chart. */
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffset();
        float x = posX + offset.x, y = posY + offset.y;
        if (chartView != null) {
            x = Math.min(x, chartView.getWidth() - getWidth());
            y = Math.min(y, chartView.getHeight() - getHeight());
        }
        int saved = canvas.save();
        canvas.translate(Math.max(x, 0f), Math.max(y, 0f));
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
