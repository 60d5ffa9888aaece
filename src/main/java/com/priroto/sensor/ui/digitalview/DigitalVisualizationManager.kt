/*
 * Implements IBaseVisual with every method body left empty, so calls for points, markers,
 * channels, chart setup or stopping have no effect here. setChart_ accepts a nullable LineChart
 * and ignores it.
 */
package com.priroto.sensor.ui.digitalview

import com.github.mikephil.charting.charts.LineChart
import com.priroto.sensor.basecode.IBaseVisual
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo

class DigitalVisualizationManager : IBaseVisual {
    override fun initStart() {

    }

    override fun addPoint(channelData: ChannelData) {

    }

    override fun showAllPoint() {

    }

    override fun setEndMarker() {

    }

    override fun resetMarkers() {

    }

    override fun reinitMarker() {

    }

    override fun setChart_(chart: LineChart?) {

    }

    override fun stopMeasure() {

    }

    override fun setStartMarker() {

    }

    override fun addChannel(channelInfo: ChannelInfo) {

    }

    override fun removeChannel(channelInfo: ChannelInfo) {

    }

    override fun closeAllDevice() {

    }
}
