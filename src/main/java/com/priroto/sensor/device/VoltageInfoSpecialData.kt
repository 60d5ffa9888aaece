/*
 * Runs the voltage-setting setup, then assigns four symmetric ranges keyed 0 to 3, from ±15 down
 * to ±2. Any rangeData set before is replaced.
 */
package com.priroto.sensor.device

class VoltageInfoSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo): VoltageSettingSpecialData(device, chInfo) {

    override fun setUp() {
        super.setUp()

        chInfo.rangeData     = mutableMapOf(0    to Pair(-15f, 15f),
                                            1    to Pair(-10f, 10f),
                                            2    to Pair(-5f, 5f),
                                            3    to Pair(-2f, 2f))
    }
}
