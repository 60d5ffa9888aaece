/*
 * Draws one sensor channel as a scrolling line on an MPAndroidChart chart and lets the user place
 * start and end markers on it. initChart builds the channel's LineDataSet and adds it to the
 * companion's dataSets list, which is shared by every ChartDraw, so one LineData holds all
 * channels. initStart resets time and axes and starts a 60 ms redraw timer. addPoint then scales
 * each sample, appends it and slides the X window. stopMeasure stops the timer and turns on tap
 * highlighting for the markers, whose positions MarkerInteractor keeps.
 */
package com.priroto.sensor.ui.chart

import android.graphics.Color
import android.view.View
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.MPPointD
import com.priroto.sensor.MainActivity
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.SensorInfoUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.log10

class ChartDraw(
    var chart: LineChart,
    var channelInfo: ChannelInfo
) {
    val entries = ArrayList<Entry>()

    val allEntries = ArrayList<Entry>()

    /**
     * Share of the window width added past the newest time when scrolling: with maxX 1000 the
     * maximum becomes currentTime + 200 and the minimum 800 below the newest time.
     */
    val koef = 0.2f

     var dataset = LineDataSet(entries, channelInfo.getSensorName())

     var currentTime = 0f

     /**
      * Holds the raw, unscaled sample with its time, while dataset holds the scaled value that is
      * drawn.
      */
     var pointData : MutableList<DataPoint> = ArrayList()


    companion object {
        // Shared by all channels, so each startDrawChart call replaces it; the stopped flag still
        // ends every interval subscription at its next tick through takeWhile.
        var disposable: Disposable? = null
        var triggerMaxX = false  // флаг того, что нужно подсдвигать X ось
        val indianRed: Int = Color.rgb(205, 92, 92)
        val deepPink: Int = Color.rgb(255, 20, 147) //розовый
        val orange: Int = Color.rgb(255, 165, 0)
        val purple: Int = Color.rgb(128, 0, 128)
        val navy: Int = Color.rgb(0, 0, 128)
        val maroon: Int = Color.rgb(128, 0, 0)//бордовый
        val indigo: Int = Color.rgb(75, 0, 130)
        val darkKhaki: Int = Color.rgb(189, 183, 107)
        val lime: Int = Color.rgb(0, 255, 0)
        val olive: Int = Color.rgb(128, 128, 0)


        // Sixteen colours indexed by channelNumber in init.
        val colorList = listOf(
            Color.RED, Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN,
            indianRed,deepPink,orange, purple, navy, maroon, indigo, darkKhaki, lime,olive
        )
        var dataSets = ArrayList<LineDataSet>() //набор данных для графика
        var stopped = AtomicBoolean() // if subscribe is stopped - remain value points on display
        // Cold interval: each subscribe starts a fresh 60 ms timer, and it completes at the first
        // tick after stopped becomes true.
        var chartUpdateObservable =
            Observable.interval(60, TimeUnit.MILLISECONDS)
                .takeWhile { (!stopped.get()) }
        val markerInteractor = MarkerInteractor()
    }

    var xAxis: XAxis? = null
    var yAxis: YAxis? = null
    var mv: SensorMarkerView? = null

        init {
        try {
            // A channel number outside 0..15 throws on indexing and falls back to the first
            // colour.
            channelInfo.color = colorList[channelInfo.channelNumber]
        } catch (e: Exception) {
            channelInfo.color = colorList[0]
        }
        chart.description.isEnabled = false
    }

    fun showAllPoint() {
        xAxis?.axisMinimum = 0f
        chart.fitScreen()
    }

    /**
     * Reads chart.data, so initChart must have run first. It also clears triggerMaxX for every
     * channel.
     */
    fun initStart() {
        xAxis?.axisMinimum = 0f
        xAxis?.axisMaximum = SensorInfoUtil.maxX
        chart.fitScreen()
        currentTime = 0f
        entries.clear()
        allEntries.clear()
        triggerMaxX = false
        chart.notifyDataSetChanged()

        chart.data.isHighlightEnabled = false
        mv?.setVisible(false)
        startDrawChart()
        markerInteractor.startInit()
        mv?.clear()

    }

    /**
     * Redraws on the main thread apart from addPoint, so the chart refreshes even when samples
     * stop.
     */
    fun startDrawChart(){
        stopped.set(false)
        disposable = chartUpdateObservable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                chart.invalidate() // refresh
            }
    }

    fun clearAll() {
        entries.clear()
        // dataSets is shared, so this drops every channel's line, not just this one; each channel
        // then needs initChart again.
        dataSets.clear()
        chart.visibility = View.INVISIBLE
        chart.notifyDataSetChanged()
        chart.invalidate()
    }


    fun setNewChart(chart_: LineChart) {
        this.chart = chart_
        initChart()
    }

    fun initChart() {
        chart.visibility = View.VISIBLE
        xAxis = chart.xAxis
        xAxis?.axisMinimum = -0.0f
        xAxis?.axisMaximum = SensorInfoUtil.maxX
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        yAxis = chart.axisLeft

        //убрать вторую ось
        chart.axisRight.isEnabled = false
        chart.axisRight.setDrawLabels(false)
        chart.axisLeft.setDrawLabels(false)

        yAxis?.axisMinimum = ChartManager.chartMinY
        yAxis?.axisMaximum = ChartManager.chartMaxY

        entries.clear()
        // Seeds the line at the origin so the new dataset starts with one entry.
        entries.add(Entry(0f, 0f))
        val chartName = "${channelInfo.caption} ${channelInfo.units}"

        dataset = LineDataSet(entries, chartName).apply {
            axisDependency = yAxis?.axisDependency
            color = channelInfo.color
            setDrawValues(false)
            setDrawCircles(false)
        }
        dataset.lineWidth = 2f
        allEntries.clear()
        pointData.clear()

        // Adds to the shared list, so the LineData built next shows this channel plus all earlier
        // ones.
        dataSets.add(dataset)
        dataset.notifyDataSetChanged()
        val data = LineData(dataSets)
        chart.data = data
        chart.description.text = ""

        chart.invalidate()
        initMarker()
    }

    fun initMarker() {
        val mv = SensorMarkerView(
            MainActivity.context, R.layout.custom_marker_view, this
        )
        this.mv = mv
        mv.setChartView(chart)
        chart.marker = mv
        this.mv?.reInit()
    }



    /**
     * Joins the y of the first entry at x from each dataset with " , ", for example "1.5 , 2.0"
     * for two channels. Any exception, such as a dataset with no entry at x, stops the loop
     * silently and returns what was built so far.
     */
    fun getVal(x:Float):String{
        var result = ""
        try {
            for (i in dataSets.indices) {
                result += dataSets[i].getEntriesForXValue(x)[0].y.toString()
                if (i < dataSets.size - 1) result += " , " //между данными разных каналов  ставить запятую
            }

        } catch (e: Exception) {      } catch (e: Throwable) {        }
        return result

    }

    //----------------------------координаты маркеров

    fun indexToCoordinate(e: Entry) : MPPointD = chart.getTransformer(yAxis?.axisDependency).getPixelForValues(e.x,e.y)
    /**
     * Converts the stored marker entry to pixel coordinates on the left axis, or returns null if
     * that marker is unset.
     */
    fun startMarkerPos():MPPointD? =   markerInteractor.startPos?.let { indexToCoordinate(it) }
    fun endMarkerPos():MPPointD? =   markerInteractor.endPos?.let { indexToCoordinate(it) }

    //-------------------------------------------------------------------------------------
    fun addPoint(y:Float) {
        // increasing  obj
        currentTime += channelInfo.getFreqMs()
        // Slides the window once time passes its end. With a 10 ms step and maxX 1000, at 1010 the
        // axis becomes 210..1210, and the next slide comes after 1210.
        xAxis?.let {
            if (currentTime > it.mAxisMaximum) {
                it.mAxisMaximum = currentTime + SensorInfoUtil.maxX * koef
                it.mAxisMinimum = it.mAxisMaximum - SensorInfoUtil.maxX
                chart.notifyDataSetChanged()
                triggerMaxX = true
            }
        }
        var value = y
        // обработка чисел по шкалам
        value = if (channelInfo.getLogScaleChart() && value > 0) log10(value) else value
        // Offset, then gain: offset 2 and coefficient 0.5 turn 10 into 6.
        value = (value + channelInfo.getYZeroOffset()) * channelInfo.getLinearCoeff()


        // drawing
        dataset.addEntry(Entry(currentTime, value))
        pointData.add(DataPoint(currentTime, y))

        // The legend label shows the latest raw value, not the scaled one.
        dataset.label = "${channelInfo.caption} ${y}${channelInfo.units}"

        // The first real entry forces the chart to recompute its data bounds.
        if (dataset.values.size == 1) {
            chart.notifyDataSetChanged()
        }
        // если разница Y и Y-1 более определённой величины - тогда перерисовать весь график (для плавности движений на графике)
        if (dataset.values.size > 2) {
            // A jump above 0.01 between the last two scaled values recomputes the bounds so the
            // line redraws smoothly; smaller steps only invalidate.
            val delta =
                (dataset.values[dataset.values.size - 1].y
                        - dataset.values[dataset.values.size - 2].y)
            if (abs(delta) > 0.01) {
                chart.notifyDataSetChanged()
            }
        }
        //  adding new and remove old
        if (triggerMaxX&&dataset.values.size>0) {

            // Once any channel has scrolled, each new point drops the oldest one, keeping the
            // count of points fixed.
            dataset.values.removeFirst()

        }
        chart.invalidate()


    }

    fun stopMeasure() {
        // The flag is set before disposing, so the takeWhile of any other live subscription also
        // ends.
        stopped.set(true)
        disposable?.dispose()
        dataset.axisDependency = yAxis?.axisDependency
        dataset.notifyDataSetChanged()
        // Tapping now highlights entries, which SensorMarkerView and setMarkerPos use to place
        // markers.
        chart.isHighlightPerTapEnabled = true
        mv?.setVisible(true)
        chart.invalidate()
    }

    fun changeFreq( freq:Int){channelInfo.setFreq(freq)}

    fun setMarkerPos(e: Entry){
        markerInteractor.setMarkerPos(e)
    }

    fun setStartMarker(){
        // Highlighting and the marker view are turned on before MarkerInteractor saves the current
        // position as the start.
        chart.data.isHighlightEnabled = true
        mv?.setVisible(true)

        markerInteractor.setStartMarker() //сохранить новое положение маркера
    }

    fun setEndMarker(){
        chart.data.isHighlightEnabled = true
        mv?.setVisible(true)
        markerInteractor.setEndMarker() //сохранить новое положение маркера
    }

    fun resetMarkers() {
        // Hides highlighting and the marker view, then MarkerInteractor clears both stored
        // positions.
        chart.data.isHighlightEnabled = false
        mv?.setVisible(false)
        markerInteractor.resetMarkers()

    }

}
