/*
 * Keeps one ChartDraw per channel UID in an insertion-ordered map and passes start, stop, point,
 * frequency and clear calls on to those drawers. Marker and zoom calls go only to the
 * first-registered drawer. A chart must be assigned before addChannel can build a drawer.
 * Assigning a new chart clears the dataSets shared through ChartDraw and rebinds every existing
 * drawer to that chart.
 */
package com.priroto.sensor.ui.chart

import android.content.ContentValues
import android.util.Log
import com.github.mikephil.charting.charts.LineChart
import com.priroto.sensor.basecode.IBaseVisual
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo

class ChartManager : IBaseVisual {

    companion object {
        const val defaultLegendTextSize = 15F
        val chartMinY = 0f
        val chartMaxY = 100f
        val chartDeltaMinMax = 100f

        private var chartManager: ChartManager? = null

        /**
         * Creates the instance lazily on the first call and returns that same instance afterwards.
         */
        fun getInstance(): ChartManager {
            if (chartManager == null) {
                chartManager = ChartManager()
            }
            return chartManager as ChartManager
        }
    }

    /**
     * Keyed by ChannelInfo.chUID. mutableMapOf keeps insertion order, so "first" elsewhere means
     * the first channel added.
     */
    private val channelMap: MutableMap<String, ChartDraw> = mutableMapOf()

    var chart: LineChart? = null
        set(value) {
            field = value
            ChartDraw.dataSets.clear()
            // Existing drawers are kept rather than recreated; only their chart is swapped and
            // setNewChart is called on each.
            channelMap.forEach {
                it.value.chart = chart!!
                it.value.setNewChart(chart!!)
            }
        }

    /**
     * Yields one point list per channel in map order, so index i lines up with index i of
     * getTitles.
     */
    fun getMeasureData(): MutableList<List<DataPoint>> {
        val dataList = mutableListOf<List<DataPoint>>()
        channelMap.forEach { channel ->
            dataList.add(channel.value.pointData)
        }
        return dataList
    }

    /**
     * Each title is caption, a space, then units; for example, caption "Temp" and units "°C" give
     * "Temp °C".
     */
    fun getTitles(): MutableList<String> {
        val titleList = mutableListOf<String>()
        channelMap.forEach { channel ->
            titleList.add(channel.value.channelInfo.caption + " " + channel.value.channelInfo.units)
        }
        return titleList
    }

    private fun addChannel(
        channelName: String,
        chartDraw: ChartDraw
    ) {
        // The drawer is initialized before it becomes reachable through channelMap.
        chartDraw.initChart()
        channelMap[channelName] = chartDraw
    }

    override fun addChannel(channelInfo: ChannelInfo) {
        // A UID that is already registered is ignored, so a channel list delivered again adds no
        // duplicate drawers.
        if (channelMap.contains(channelInfo.chUID)) {
            return
        }
        // With no chart set, no drawer is built and the channel is dropped without notice.
        val chDraw = chart?.let { ChartDraw(it, channelInfo) }
        if (chDraw != null) {
            addChannel(channelInfo.chUID, chDraw)
        }
    }

    override fun removeChannel(channelInfo: ChannelInfo) {
        if (!channelMap.contains(channelInfo.chUID)) {
            return
        }
        // The drawer clears its chart content before it leaves the map.
        channelMap[channelInfo.chUID]?.clearAll()
        channelMap.remove(channelInfo.chUID)
    }

    override fun initStart() {
        channelMap.forEach {
            it.value.initStart()
        }
    }

    override fun addPoint(channelData: ChannelData) {
        if (channelData == null) return
        // Points are routed by channelName against the chUID keys; names with no drawer are
        // ignored.
        if (channelMap.contains(channelData.channelName)) {
            val chDraw = channelMap[channelData.channelName]
            chDraw?.addPoint(channelData.value)
        }
    }

    override fun stopMeasure() {
        channelMap.forEach {
            it.value.stopMeasure()
        }
    }

    override fun closeAllDevice() {
        if (channelMap.isNotEmpty()) {
            // clearAll is called on the first drawer only, and then every entry is dropped.
            channelMap.values.first().clearAll()
        }
        channelMap.clear()
        Log.d(ContentValues.TAG, "channelMap.clear()")
    }

    fun changeFreq(channelInfo: ChannelInfo) {
        channelMap.forEach { chDraw ->
            if (channelInfo.serialNumber == chDraw.value.channelInfo.serialNumber) {
                chDraw.value.changeFreq(channelInfo.getRealFreq())
            }
        }
    }

    //методы делигирования для работы с маркерами
    fun getDefaultChartDraw(): ChartDraw? {
        return if (channelMap.isNotEmpty()) (channelMap.values.toList()[0])
        else null
    }

    override fun showAllPoint() {
        getDefaultChartDraw()?.showAllPoint()
    }

    override fun setStartMarker() {
        getDefaultChartDraw()?.setStartMarker()
    }

    override fun setEndMarker() {
        getDefaultChartDraw()?.setEndMarker()
    }

    override fun reinitMarker() {
        getDefaultChartDraw()?.initMarker()
    }

    override fun resetMarkers() {
        getDefaultChartDraw()?.resetMarkers()
    }

    /**
     * Configures the legend to wrap and use a 15-unit text size after the chart is assigned.
     */
    override fun setChart_(chart: LineChart?) {
        this.chart = chart
        val legend = chart!!.legend
        legend.setWordWrapEnabled(true)
        legend.textSize = defaultLegendTextSize
    }
}
