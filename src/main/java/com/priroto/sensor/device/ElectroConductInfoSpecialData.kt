/*
 * After the base setUp runs, the channel gets three ranges that all start at zero and whose upper
 * bounds grow tenfold: 200f / 1000f = 0.2, then 2, then 20.
 */
package com.priroto.sensor.device

class ElectroConductInfoSpecialData(private val  device : BaseDevice, private val chInfo : ChannelInfo) : ChannelInfoSpecialData(device, chInfo) {
    override fun setUp() {
        super.setUp()
        chInfo.rangeData = mutableMapOf( 0 to Pair(0f, 200f / 1000f),
                                    1 to Pair(0f, 2f),
                                    2 to Pair(0f, 20f) )
    }
}
