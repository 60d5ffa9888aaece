/*
 * Sets light channels to a log-scale chart with three range presets, keyed 0 to 2, whose upper
 * bounds are 1000, 20000 and 180000.
 */
package com.priroto.sensor.device

class LightInfoSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo): ChannelInfoSpecialData(device, chInfo) {

    override fun setUp() {
        chInfo.setLogScaleChart(true)
        chInfo.rangeData     = mutableMapOf(0    to Pair(0f, 1000f),
                                            1    to Pair(0f, 20000f),
                                            2    to Pair(0f, 180000f))
    }
}
