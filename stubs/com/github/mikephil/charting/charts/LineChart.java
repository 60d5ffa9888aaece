// Stand-in for MPAndroidChart (not served): a line chart view with only what the app calls. It keeps
// the data, maps values to pixels with the axes' current ranges and its size, draws the lines and the
// legend, and on a tap (when highlighting is on) highlights the nearest entry and shows the marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import java.util.List;

public class LineChart extends View {
    private static final float OFFSET = 16f;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private boolean highlightPerTapEnabled = true;
    private Highlight highlight;
    private Entry highlightedEntry;

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlightedEntry = null;
        invalidate();
    }

    public MarkerView getMarker() { return marker; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public boolean isHighlightPerTapEnabled() { return highlightPerTapEnabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTapEnabled = enabled; }

    /** No zoom or scroll is kept, so the whole axis range is always on screen. */
    public void fitScreen() { invalidate(); }

    /**
     * Unlike MPAndroidChart, which recalculates axis ranges and offsets from the data here, this
     * stub only redraws, so the axes keep whatever ranges were set on them.
     */
    public void notifyDataSetChanged() { invalidate(); }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        YAxis axis = which == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
        return new Transformer(xAxis, axis, contentRect());
    }

    private List<LineDataSet> dataSets() { return data == null ? null : data.getDataSets(); }

    private RectF contentRect() {
        int sets = dataSets() == null ? 0 : dataSets().size();
        float legendHeight = legend.isEnabled() ? sets * (legend.getTextSize() + 6f) : 0f;
        return new RectF(OFFSET, OFFSET, Math.max(OFFSET, getWidth() - OFFSET),
                Math.max(OFFSET, getHeight() - OFFSET - legendHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            // MPAndroidChart clears the highlight when the entry already highlighted is tapped
            // again; this stub highlights it again instead.
            highlightNearest(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    /** Highlights the entry nearest to the pixel (x first, then y) and refreshes the marker. */
    private void highlightNearest(float px, float py) {
        List<LineDataSet> sets = dataSets();
        if (!highlightPerTapEnabled || sets == null || !data.isHighlightEnabled()) return;
        Entry best = null;
        int bestSet = -1;
        double bestDx = Double.MAX_VALUE, bestDy = Double.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            Transformer t = getTransformer(sets.get(i).getAxisDependency());
            for (Entry e : sets.get(i).getValues()) {
                MPPointD p = t.getPixelForValues(e.getX(), e.getY());
                double dx = Math.abs(p.x - px), dy = Math.abs(p.y - py);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    best = e;
                    bestSet = i;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        if (best == null) return;
        highlightedEntry = best;
        highlight = new Highlight(best.getX(), best.getY(), bestSet);
        if (marker != null) marker.refreshContent(best, highlight);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = contentRect();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFF9E9E9E);
        canvas.drawRect(content, paint);
        List<LineDataSet> sets = dataSets();
        // With no data, MPAndroidChart draws its "No chart data available." text, while this stub
        // draws only the empty frame.
        if (sets == null) return;
        canvas.save();
        canvas.clipRect(content);
        for (LineDataSet set : sets) {
            Transformer t = getTransformer(set.getAxisDependency());
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getValues()) {
                MPPointD p = t.getPixelForValues(e.getX(), e.getY());
                if (first) path.moveTo((float) p.x, (float) p.y);
                else path.lineTo((float) p.x, (float) p.y);
                first = false;
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        // No description text, axis labels or grid are drawn here, although MPAndroidChart draws
        // the description text when it is enabled.
        if (legend.isEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(legend.getTextSize());
            float y = content.bottom + OFFSET;
            for (LineDataSet set : sets) {
                y += legend.getTextSize() + 6f;
                paint.setColor(set.getColor());
                canvas.drawRect(OFFSET, y - legend.getTextSize(), OFFSET + legend.getTextSize(), y, paint);
                paint.setColor(0xFF000000);
                canvas.drawText(String.valueOf(set.getLabel()), OFFSET * 2 + legend.getTextSize(), y, paint);
            }
        }
        if (marker != null && highlightedEntry != null && data.isHighlightEnabled()) {
            LineDataSet set = highlight.getDataSetIndex() < sets.size() ? sets.get(highlight.getDataSetIndex()) : null;
            MPPointD p = getTransformer(set == null ? YAxis.AxisDependency.LEFT : set.getAxisDependency())
                    .getPixelForValues(highlightedEntry.getX(), highlightedEntry.getY());
            marker.draw(canvas, (float) p.x, (float) p.y);
        }
    }
}
