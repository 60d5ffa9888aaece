/*
 * Sets up an accelerometer as three channels copied from one template channel. It stores four
 * selectable ranges and reads the device's max and then min value. It copies those limits into the
 * channels and names them x, y and z. Each step is chained through concatMap, so every device
 * reply is read before the next command is written.
 */
package com.priroto.sensor.device

import io.reactivex.Observable

class AccInfoSpecialData(
    private val device: BaseDevice, private val chInfo: ChannelInfo
) : ChannelInfoSpecialData(device, chInfo) {
    companion object {
        /**
         * getSpecialData makes this many copies, but getMinMaxRange is passed and initAccChannels
         * sets only indexes 0 to 2.
         */
        val ACC_SENSORS_COUNT = 3
        val ACC_UNITS = "м/с^2"
        val ACC_CAPTION = "a"
    }

    /**
     * Both stay 0 until getMinMaxRange has read the device replies, and are then shared by every
     * channel this object fills.
     */
    var accMin: Float = 0F

    var accMax: Float = 0F

    override fun setUp() {
        super.setUp()

        // Maps a range index to a symmetric min and max pair, and each step doubles the span; for
        // example, index 2 gives -78.4 to 78.4.
        chInfo.rangeData = mutableMapOf(
            0 to Pair(-19.6F, 19.6F),
            1 to Pair(-39.2F, 39.2F),
            2 to Pair(-78.4F, 78.4F),
            3 to Pair(-156.8F, 156.8F)
        )
    }

    override fun getMinMaxRange(vararg channels: ChannelInfo): Observable<String> {
        // The max is asked for first and the min second. concatMap keeps the two request and reply
        // pairs in order. textData(Command.RESPONSE_SIZE) keeps reading until at least 39 characters
        // have arrived.
        device.write(Command.accMaxValue)
        return device.textData(Command.RESPONSE_SIZE).concatMap { maxValue ->
            accMax = BaseDevice.getVal(maxValue)
            device.write(Command.accMinValue)
            device.textData(Command.RESPONSE_SIZE)
        }.concatMap { minValue ->
            accMin = BaseDevice.getVal(minValue)
            // With no channels passed, the limits go to the device's own accelerometer channels
            // instead.
            val accChannels = channels.ifEmpty { device.getAccChannels().toTypedArray() }

            accChannels.forEach {
                it.min = accMin
                it.max = accMax
                it.calculateOffsets()
            }

            // The empty string only marks completion, because the read limits live in accMin and
            // accMax and in the channels.
            Observable.just("")
        }
    }

    override fun getSpecialData(): Observable<List<ChannelInfo>> {
        // setUp fills chInfo.rangeData before the three channels are made from chInfo.
        setUp()

        val channels = ArrayList<ChannelInfo>()
        for (i in 0 until ACC_SENSORS_COUNT) {
            channels.add(chInfo.copy())
        }

        return getMinMaxRange(
            channels[0], channels[1], channels[2]
        ).concatMap {
            // Units, captions and the back reference are set only after the limits arrive, so
            // calculateOffsets here runs with the device's min and max.
            initAccChannels(channels)

            Observable.just(channels)
        }
    }

    private fun initAccChannels(channels: List<ChannelInfo>) {
        channels[0].apply {
            units = ACC_UNITS
            caption = "${ACC_CAPTION}x"

            specialData = this@AccInfoSpecialData
            calculateOffsets()
        }
        channels[1].apply {
            units = ACC_UNITS
            caption = "${ACC_CAPTION}y"
            specialData = this@AccInfoSpecialData
            calculateOffsets()
        }
        channels[2].apply {
            units = ACC_UNITS
            caption = "${ACC_CAPTION}z"
            specialData = this@AccInfoSpecialData
            calculateOffsets()
        }
    }

    /**
     * Returns the device's reply to the range command, read with textData's default response size.
     */
    override fun setRange(range: Int): Observable<String> {
        device.write(Command.SetRangeACC(range))
        return device.textData()
    }



}
