/*
 * Models one measurement channel of a device: who it belongs to, its caption and units, its value
 * range, its sampling rate and how its values are scaled onto a chart. The companion chooses
 * handlers from the channel name, and getChannelsBySpecialData runs them one after another.
 * calculateOffsets must run after min, max and logScale are set. Equality depends only on
 * serialNumber and channelNumber.
 */
package com.priroto.sensor.device

import android.graphics.Color
import com.priroto.sensor.ui.chart.ChartManager
import io.reactivex.Observable
import kotlin.math.abs
import kotlin.math.log10

data class ChannelInfo(
    private var channelName: String = "",
    private var freq: Int = 0,
    private var linearCoeff: Float = 1f,
    private var logScale: Boolean = false,
    private var yZeroOffset: Float = 0f,
    private var sensorName: String = "",
    var units: String = "",
    var caption: String = "",
    var color: Int = Color.RED,
    var min: Float = 0f,
    var max: Float = 100f,
    var minFreq: Int = 0,
    var maxFreq: Int = 0,
    var channelNumber: Int = -1,
    var chUID: String = "-1",
    var serialNumber: String = "",
    var rangeData: MutableMap<Int, Pair<Float, Float>> = mutableMapOf(),
    var tempData: String = "---",
    var specialData: ChannelInfoSpecialData? = null
) {
    companion object {
        const val electro = "B424" // напрягаулька
        const val pressure = "P215" // давление
        const val voltage = "B416" // напруга
        const val accSensor = "A116" // акселерометр, гироскоп
        const val lightSensor = "C312" // освещённость
        const val magnet = "K318" // магнитное поле
        const val electroConduct = "X213" // электропроводимость

        const val AC: Char = 'A'
        const val DC: Char = 'D'

        /**
         * Maps a mode index to its AC/DC marker character and display label: 0 is AC and 1 is DC.
         */
        val ACDCMap: MutableMap<Int, Pair<Char, String>> = mutableMapOf(
            0 to Pair(AC, "Переменный ток"),
            1 to Pair(DC, "Постоянный ток")
        )

        /**
         * Handlers are chosen by exact match of channelName. An accSensor channel gets two
         * handlers that share the same channel instance, and any other name falls back to the base
         * handler.
         */
        private fun createSpecialData(
            channel: ChannelInfo,
            device: BaseDevice
        ): MutableList<ChannelInfoSpecialData> {
            val specialDatas: MutableList<ChannelInfoSpecialData> = mutableListOf()
            when (channel.channelName) {
                accSensor -> {
                    specialDatas.add(AccInfoSpecialData(device, channel))
                    specialDatas.add(GyroInfoSpecialData(device, channel))
                }

                voltage -> {
                    specialDatas.add(VoltageInfoSpecialData(device, channel))
                }

                electro -> {
                    specialDatas.add(ElectricInfoSpecialData(device, channel))
                }

                lightSensor -> {
                    specialDatas.add(LightInfoSpecialData(device, channel))
                }

                magnet -> {
                    specialDatas.add(MagnetInfoSpecialData(device, channel))
                }

                pressure -> {
                    specialDatas.add(PressureInfoSpecialData(device, channel))
                }

                electroConduct -> {
                    specialDatas.add(ElectroConductInfoSpecialData(device, channel))
                }

                else -> {
                    specialDatas.add(ChannelInfoSpecialData(device, channel))
                }
            }
            return specialDatas
        }

        fun getChannelsBySpecialData(
            channel: ChannelInfo,
            device: BaseDevice
        ): Observable<List<ChannelInfo>> {
            val specialDatas = createSpecialData(channel, device)
            // concatMap subscribes to each handler only after the previous one completes, so
            // device queries never interleave and lists arrive in handler order. The second
            // concatMap passes each list through unchanged.
            return Observable.fromIterable(specialDatas)
                .concatMap { it.getSpecialData() }
                .concatMap { Observable.just(it) }
        }
    }

    fun setFreq(freq: Int) {
        this.freq = freq
    }

    fun getRealFreq() = this.freq
    /**
     * Both getters scale the stored integer: freq 50000 gives 50.0 here and 0.05 from getFreqMs.
     */
    fun getFreq() = this.freq.toFloat() / 1000
    fun getFreqMs() = this.freq.toFloat() / 1000000

    fun getYZeroOffset() = this.yZeroOffset

    fun getLogScaleChart() = this.logScale
    fun setLogScaleChart(logScale: Boolean) {
        this.logScale = logScale
    }

    fun getSensorName() = this.sensorName
    fun setSensorName(name: String) {
        this.sensorName = name
    }

    fun getChannelName() = this.channelName
    fun setChannelName(name: String) {
        this.channelName = name
    }

    fun getLinearCoeff() = this.linearCoeff

    /**
     * Places min at the chart origin and stretches the span onto ChartManager.chartDeltaMinMax.
     * For min -10 and max 10, the offset is 10 and the coefficient is chartDeltaMinMax / 20. In
     * log mode the span is log10(max), so max 100 gives chartDeltaMinMax / 2.
     */
    fun calculateOffsets() {
        this.yZeroOffset = 0F - this.min
        this.linearCoeff =
            if (logScale) ChartManager.chartDeltaMinMax / (log10(this.max) - 0F)
            else ChartManager.chartDeltaMinMax / (this.max - this.min)
    }

    /**
     * Compares the current min and max with the stored pair for a range index, within 0.01. A
     * negative index, or one not below the map size, yields true.
     */
    fun equalsPairRangeAndCurrMinMax(range: Int): Boolean = when {
        range >= 0 && this.rangeData.size > range -> (abs(this.rangeData[range]!!.first - this.min) < 0.01f &&
            (abs(this.rangeData[range]!!.second - this.max) < 0.01f))
        else -> true
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other == null || other.javaClass != this.javaClass) {
            return false
        }
        val otherChInfo: ChannelInfo = other as ChannelInfo
        return otherChInfo.serialNumber == this.serialNumber && otherChInfo.channelNumber == this.channelNumber
    }

    /**
     * Uses the same two fields as equals. Serial "1" with channel 23 hashes like serial "12" with
     * channel 3, but equals still tells them apart.
     */
    override fun hashCode() = (this.serialNumber + this.channelNumber).hashCode()
}
