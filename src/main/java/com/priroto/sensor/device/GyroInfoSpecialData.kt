/*
 * Sets up a three-axis gyroscope channel with five symmetric ranges. A device round trip reads the
 * maximum and then the minimum value, and three copies of the base channel are named for x, y and
 * z. getSpecialData fixes the order: setUp, copy, fetch min and max into the copies, then label
 * them.
 */
package com.priroto.sensor.device

import io.reactivex.Observable

class GyroInfoSpecialData(private val  device : BaseDevice, private val chInfo : ChannelInfo) : ChannelInfoSpecialData( device, chInfo ) {
    companion object {
        val GYRO_UNITS        = "рад/с"
        val GYRO_CAPTION 	  = "w"
        val GYRO_SENSORS_COUNT = 3
    }
    var gyroMax: Float = 0.toFloat()
    var gyroMin: Float = 0.toFloat()

    override fun setUp( ) {
        super.setUp()
        // Each range doubles the one before, from ±2.18 at index 0 to ±34.8 at index 4.
        chInfo.rangeData = mutableMapOf( 0 to Pair(-2.18f, 2.18f),
                                    1 to Pair(-4.36f, 4.36f),
                                    2 to Pair(-8.72f, 8.72f),
                                    3 to Pair(-17.4f, 17.4f),
                                    4 to Pair(-34.8f, 34.8f)  )
    }

    override fun setRange( range : Int ) : Observable<String> {
        device.write( Command.SetRangeGYRO(range))
        return  device.textData()
    }

    override fun getMinMaxRange(vararg channels: ChannelInfo) : Observable<String> {
        device.write( Command.gyroMaxValue );

        // Max is read before min, and each textData read takes the reply to the command written
        // just before it.
        return  device.textData(Command.RESPONSE_SIZE).concatMap {
            gyroMax = BaseDevice.getVal(it)
            device.write( Command.gyroMinValue )
            device.textData(Command.RESPONSE_SIZE) }.concatMap {
                    gyroMin = BaseDevice.getVal(it)
                    var chn = channels
                    // When no channels are passed, every gyro channel on the device gets the
                    // limits.
                    if (chn.size == 0)
                        chn = device.getGyroChannels().toTypedArray()
                    for (i in chn) {
                        i.min = gyroMin
                        i.max = gyroMax
                        i.calculateOffsets()
                    }
                    Observable.just("")
                }
    }

    override fun getSpecialData(): Observable<List<ChannelInfo>> {
        // Runs first so that each copy made below carries the fresh rangeData.
        setUp()

        val channels : MutableList<ChannelInfo> = ArrayList<ChannelInfo>()

        for ( i in 0 until GYRO_SENSORS_COUNT )
        {
            val channel = chInfo.copy()
            channels.add(channel)
        }

        // Indexes 0 to 2 assume GYRO_SENSORS_COUNT is 3.
        return getMinMaxRange(channels[0], channels[1], channels[2]).concatMap {
            initGyroChannels( channels )
            Observable.just(channels)
        }
    }

    private fun initGyroChannels( channels : List<ChannelInfo> ) {
        // Each caption joins GYRO_CAPTION with the axis letter, giving for example wx; specialData
        // points back to this object so that range and min/max calls on each channel reach it.
        channels[0].units = GYRO_UNITS
        channels[0].caption = "${ GYRO_CAPTION }x"
        channels[0].specialData = this

        channels[1].units = GYRO_UNITS
        channels[1].caption = "${ GYRO_CAPTION }y"
        channels[1].specialData = this

        channels[2].units = GYRO_UNITS
        channels[2].caption = "${ GYRO_CAPTION }z"
        channels[2].specialData = this
    }
}
