/*
 * Runs the base setup, then sets two magnet ranges: preset 0 spans -80 to 80 and preset 1 spans -5
 * to 5.
 */
package com.priroto.sensor.device

class MagnetInfoSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo): ChannelInfoSpecialData(device, chInfo) {

    override fun setUp() {
        super.setUp()

        chInfo.rangeData     = mutableMapOf(0    to Pair(-80f, 80f),
                                            1    to Pair(-5f, 5f))
    }
}
