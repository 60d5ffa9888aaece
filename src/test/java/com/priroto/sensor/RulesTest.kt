/*
 * Robolectric tests of the app's decoding and value rules, checked without going through the
 * screens. StreamDevice extends BaseDevice with inert I/O, so raw bytes can be pushed through
 * decodeMeasureData and read back through baseMeasure. The other tests build a BTDevice on a
 * Bluetooth sensor plugged in through SensorPlug. They also check ChannelInfo's frequency and
 * range helpers and MarkerInteractor's range.
 */
package com.priroto.sensor

import com.priroto.sensor.device.BTDevice
import com.priroto.sensor.device.BaseDevice
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.VoltageInfoSpecialData
import com.priroto.sensor.ui.chart.MarkerInteractor
import com.priroto.sensor.utility.SensorInfoUtil
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:org.junit.Rule val app = AppRule()

    /** The app's own decoding, fed bytes directly. */
    private class StreamDevice : BaseDevice() {
        init { mSerialNumber = "S1" }
        override fun write(command: String) = true
        override fun textData(responseSize: Int): Observable<String> = Observable.just("")
        override fun startMeasure(): Observable<ChannelData> = Observable.empty()
        override fun postInit() {}
        fun decode(vararg bytes: Int): List<ChannelData> {
            // The decode step is blocked on before baseMeasure is collected; toList gathers every
            // ChannelData it emits until completion.
            decodeMeasureData(ByteArray(bytes.size) { bytes[it].toByte() }).blockingFirst()
            return baseMeasure(Observable.just("")).toList().blockingGet()
        }
    }

    @Test
    fun streamDecoding() {
        val values = StreamDevice().decode(
            0xd3, 0xa1, 0xb2, 0x5c, // channel 3, minus, point: -1.25
            0xda, 0x7c,             // 'a' right after 'd' is channel 10
            0xd1, 0x2f, 0xfc,       // filler 'f' is skipped
            0xd2, 0xaa, 0xcf,       // "--" doesn't parse: the channel still reports 0
            0x12, 0xcf              // no 'd': channel 0
        )
        // Each channel id is the channel number followed by the serial set in init, and values
        // come out in the order their bytes were fed.
        assertEquals(listOf(ChannelData("3S1", -1.25f), ChannelData("10S1", 7f), ChannelData("1S1", 2f),
            ChannelData("2S1", 0f), ChannelData("0S1", 12f)), values)
    }

    @Test
    fun infoAndChannelFromTheSensor() {
        val device = BTDevice(RuntimeEnvironment.getApplication(), SensorPlug.bt("00:11:22:33:44:55", Sensors.voltage()))
        // Opening the socket goes through ShadowSensorSocket, which fails unless a sensor is
        // plugged at the device's address.
        assertTrue(device.tryInitBSocket())
        val channel = device.deviceInfo.blockingFirst().values.single()
        assertEquals("Вольтметр", device.sensName)
        assertEquals(listOf(1000, 1000000, 10000), listOf(channel.minFreq, channel.maxFreq, channel.getRealFreq()))
        assertEquals(listOf("U", "В", "B416"), listOf(channel.caption, channel.units, channel.getChannelName()))
        assertEquals(-15f to 15f, channel.min to channel.max)
        assertEquals('D', (channel.specialData as VoltageInfoSpecialData).voltage)
        // getVal gives 0 for text that isn't a number instead of throwing.
        assertEquals(0f, BaseDevice.getVal("нет числа"))
    }

    @Test
    fun frequencyListKeepsBothBounds() {
        val list = SensorInfoUtil.getStrFreqList(ChannelInfo(minFreq = 1000, maxFreq = 1000000))
        // Bounds 1000 and 1000000 yield ten labels in 1-2-5 steps, from 1 to 1000, a factor of
        // 1000 below the bounds, so both ends appear.
        assertEquals(listOf("1", "2", "5", "10", "20", "50", "100", "200", "500", "1000"), list)
    }

    @Test
    fun rangeMatchesCurrentMinMax() {
        val channel = ChannelInfo(min = -5f, max = 5f, rangeData = mutableMapOf(0 to (-15f to 15f), 1 to (-5f to 5.005f)))
        // Index 0 holds -15..15 and fails; index 1 holds -5..5.005 and passes, so a small gap at
        // the max is tolerated; indexes 2 and -1 have no entry and still count as a match.
        assertEquals(listOf(false, true, true, true), listOf(0, 1, 2, -1).map { channel.equalsPairRangeAndCurrMinMax(it) })
    }

    @Test
    fun markerRangeNeedsBothMarkers() {
        val markers = MarkerInteractor()
        markers.setMarkerPos(com.github.mikephil.charting.data.Entry(2f, 1f))
        // With only a start position set, the range's x stays 0.
        assertEquals(0f, markers.getDiapazon().x)
        markers.setEndMarker()
        markers.setMarkerPos(com.github.mikephil.charting.data.Entry(5f, 1f))
        // After setEndMarker the next position becomes the end, so the range runs from x 2 to x 5.
        assertEquals(2f to 5f, markers.getDiapazon().let { it.x to it.y })
    }
}
