/*
 * Declares the shared operations for showing measured channels: managing the channel set, starting
 * and stopping measurement, feeding points and placing or resetting markers on an optional
 * LineChart.
 */
package com.priroto.sensor.basecode

import com.github.mikephil.charting.charts.LineChart
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo

//basic methods which same between all visualization functionality(Graph+Text)
interface IBaseVisual {
    fun addChannel(channel: ChannelInfo)
    fun removeChannel(channel: ChannelInfo)

    fun stopMeasure()
    fun closeAllDevice()
    fun initStart()
    fun addPoint(data: ChannelData)
    fun setStartMarker()
    fun setEndMarker()
    fun showAllPoint()
    fun setChart_(chart: LineChart?)
    fun resetMarkers()
    fun reinitMarker()
}
