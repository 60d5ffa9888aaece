/*
 * Draws a chart highlight marker from MPAndroidChart that keeps its positions in the shared
 * ChartDraw. When an entry is highlighted, refreshContent stores the entry's position in ChartDraw
 * and shows the text ChartDraw gives for its x. Each draw pass paints full-height vertical lines
 * at ChartDraw's start and end positions, green and red respectively, before the marker box
 * itself. Mode gates these lines: STOPMODE paints them and MEASUREMODE suppresses them, and
 * setVisible and clear switch the mode together with the box visibility. The last canvas seen by
 * draw is kept so reInit can repaint onto it.
 */
package com.priroto.sensor.ui.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointD
import com.github.mikephil.charting.utils.MPPointF
import com.priroto.sensor.R

class SensorMarkerView(context: Context, layoutResource: Int, private val leftMarkerChartDraw:
                                                                            ChartDraw
) : MarkerView(context, layoutResource)  {
    private var canvas: Canvas? = null
    /**
     * These lookups run after the MarkerView constructor has inflated layoutResource, so that
     * layout must contain tvContent and markerView.
     */
    private val tvContent: TextView = findViewById(R.id.tvContent)
    private val markerView: View = findViewById(R.id.markerView)
    private var mode: Mode = Mode.STOPMODE;
    private val STOKE_WIDTH=4F;
    init {
        // Without this the view skips its own draw pass.
        setWillNotDraw(false)
    }
    override fun refreshContent(entry: Entry?, highlight: Highlight?) {
        Log.d("Debug", "refreshContent: ")
        // Candle entries only show their raw high, x and y, and do not move the stored marker
        // positions.
        if (entry is CandleEntry) {
            tvContent.text = "e.high=" + entry.high +
                    "  e.x="+entry.x+" e.y="+entry.y
            chartView.invalidate()
        } else if (entry != null) {
            // The position is stored in ChartDraw before its text for entry.x is read.
            setMarkerPos(entry)
            tvContent.text = leftMarkerChartDraw.getVal(entry.x)
            chartView.invalidate()
        }
        // The base call measures and lays out the marker for the new text.
        super.refreshContent(entry, highlight)
    }
    fun setMarkerPos(entry: Entry){
        leftMarkerChartDraw.setMarkerPos(entry)
    }
    fun reInit(){
        // Nothing is drawn until a draw call has supplied a canvas.
        if(canvas == null)return
        draw(this.canvas)
    }
    override fun draw(canvas: Canvas?) {
        Log.d("Debug", "draw: ")
        this.canvas = canvas
       super.draw(canvas);

    }
    override fun draw(canvas: Canvas?, posX: Float, posY: Float) {
        Log.d("Debug", "draw: ")
        this.canvas = canvas
        // The lines are painted before the base draw, so the marker box lies on top of them.
        canvas?.let { drawMarker(it,  posX,  posY) }
        super.draw(canvas, posX, posY)
    }
    fun getMarkerPaint(color: Int): Paint {
        val pm: Paint = Paint()
        // Each call returns a new stroke-only paint 4 px wide, so the lines are outlines with no
        // fill.
        pm.setStrokeWidth(STOKE_WIDTH);
        pm.setStyle(Paint.Style.STROKE);
        pm.color=color
        return pm;
    }
    // vertical line through the marker's x position, spanning the chart
    fun getPath(point: MPPointD): Path {
        val chart=chartView
        val height = chart.height
        val rectPath = Path()
        // point.x is used directly as a pixel column, and the line runs from the top to the chart
        // height. close() only adds a segment back along the same line.
        rectPath.moveTo(point.x.toFloat(), 0f)
        rectPath.lineTo(point.x.toFloat(), height.toFloat())
        rectPath.close()
        return rectPath
    }
    fun drawMarker(canvas: Canvas?, posX: Float, posY: Float) {
        // In measure mode only the lines are skipped. The base draw still paints the box.
        if ( mode == Mode.MEASUREMODE) {
            return
        }
        // The start and end positions are checked separately, so if only the start is set, only
        // the green line appears.
        val leftMPPoint: MPPointD? = leftMarkerChartDraw.startMarkerPos()
        if(leftMPPoint != null && canvas != null) {
            canvas.drawPath(   getPath(leftMPPoint), getMarkerPaint(Color.GREEN) )
        }
        val rightMPPoint: MPPointD? = leftMarkerChartDraw.endMarkerPos()
        if(rightMPPoint!=null && canvas != null) {
            canvas.drawPath(   getPath(rightMPPoint), getMarkerPaint(Color.rgb(255,37,84) ))
        }
    }
    // visible markers are drawn in stop mode; hidden ones switch to measure mode
    fun setVisible(v:Boolean){
        val hideFlag:Int = if(v) {
            mode = Mode.STOPMODE
            VISIBLE
        } else {
            mode = Mode.MEASUREMODE
            INVISIBLE
        }
        // Only the inner markerView is hidden. The marker itself keeps drawing, which is why the
        // mode also gates the lines.
        markerView.visibility=hideFlag
        this.invalidate()
    }
    override fun getOffset(): MPPointF {
        // This centers the box horizontally above the touch point. For example, a 200×80 view gets
        // an offset of (-100, -80).
        return MPPointF((-width/2).toFloat(), (-height).toFloat()+0)
    }
    fun clear(){
        mode = Mode.MEASUREMODE
        setVisible(false)
    }
}
