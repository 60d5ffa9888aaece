/*
 * Applies the base channel setup, then replaces the range table with two pressure presets: 0 to
 * 500 and 0 to 200.
 */
package com.priroto.sensor.device

class PressureInfoSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo): ChannelInfoSpecialData(device, chInfo) {

    override fun setUp() {
        super.setUp()

        chInfo.rangeData     = mutableMapOf(0    to Pair(0f, 500f),
                                            1    to Pair(0f, 200f))
    }
}
