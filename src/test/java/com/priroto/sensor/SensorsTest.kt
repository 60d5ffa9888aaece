package com.priroto.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.priroto.sensor.device.DeviceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LabSensor
import standin.LabSensor.Channel

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    @get:Rule val app = AppRule()
    /**
     * This is a getter, so the DeviceManager is resolved from Koin on every access rather than
     * held in a field.
     */
    private val deviceManager get() = KoinJavaComponent.getKoin().get<DeviceManager>()
    /**
     * Looks the chart up again on every call in whichever fragment is shown now, and fails with a
     * NullPointerException if none is shown.
     */
    private fun chart() = app.shown()!!.requireView().findViewById<LineChart>(R.id.chart)
    private fun sensorCount(n: Int) = app.waitFor { deviceManager.sensorList.size == n }

    @Test
    fun sensorsFoundAtStartShowTheirChannels() {
        SensorPlug.bt("00:11:22:33:44:55", Sensors.voltage(1f))
        SensorPlug.hid("HID1", Sensors.accelerometer(1f))
        SensorPlug.ftdi("FT1", Sensors.thermometer(20f))
        app.start()
        assertTrue(sensorCount(3))
        // Eight data sets come from 1 voltage channel, plus 6 accelerometer lines, plus 1
        // thermometer channel.
        assertTrue(app.waitFor { chart().data?.dataSets?.size == 8 })
        assertEquals(setOf("Вольтметр", "Акселерометр", "Термометр"), deviceManager.sensorList.map { it.sensName }.toSet())
        val labels = chart().data.dataSets.map { it.label }
        // Keeps only the accelerometer's labels, which begin with a or w, and checks their order
        // as well as their text.
        assertEquals(listOf("ax м/с^2", "ay м/с^2", "az м/с^2", "wx рад/с", "wy рад/с", "wz рад/с"),
            labels.filter { it.startsWith("a") || it.startsWith("w") })
        assertEquals(View.VISIBLE, app.shown()!!.requireView().findViewById<View>(R.id.playFab).visibility)
        app.menu(R.id.menuSensorSetting)
        // The sensor settings list has one row per sensor (3), while the chart settings list below
        // has one row per line (8).
        assertEquals(3, app.shown()!!.requireView().findViewById<RecyclerView>(R.id.sensorsSettingRW).adapter!!.itemCount)
        app.menu(R.id.menuChartSetting)
        assertEquals(8, app.shown()!!.requireView().findViewById<RecyclerView>(R.id.sensorsSettingRW).adapter!!.itemCount)
    }

    @Test
    fun sensorsComeAndGo() {
        app.start()
        val hid = SensorPlug.hid("HID1", Sensors.thermometer(1f))
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hid))
        assertTrue(sensorCount(1))
        // permission = false attaches the FTDI device without USB permission, so after idling the
        // list must still hold only the HID sensor.
        val ftdi = SensorPlug.ftdi("FT1", Sensors.thermometer(2f), permission = false)
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi))
        app.idle()
        assertEquals(1, deviceManager.sensorList.size)
        SensorPlug.grant(ftdi)
        // After the grant, the permission broadcast with EXTRA_PERMISSION_GRANTED is what lets the
        // app add the FTDI sensor.
        app.activity.sendBroadcast(Intent(MainActivity.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, ftdi)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(sensorCount(2))
        assertTrue(app.waitFor { chart().data?.dataSets?.size == 2 })
        SensorPlug.unplug(hid)
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, hid))
        assertTrue(sensorCount(1))
        // The sensor left after the HID unplug must be the FTDI one, found by its serial.
        assertEquals("FT1", deviceManager.sensorList[0].mSerialNumber)

        val bt = SensorPlug.bt("00:11:22:33:44:66", Sensors.voltage(1f))
        // A Bluetooth STATE_ON broadcast makes the app find the plugged Bluetooth sensor, and
        // ACL_DISCONNECTED for that device removes it again.
        bluetooth(BluetoothAdapter.STATE_ON)
        assertTrue(sensorCount(2))
        app.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bt))
        assertTrue(sensorCount(1))
        bluetooth(BluetoothAdapter.STATE_ON)
        assertTrue(sensorCount(2))
        // STATE_OFF drops the Bluetooth sensor and leaves only the FTDI thermometer, which is one
        // data set.
        bluetooth(BluetoothAdapter.STATE_OFF)
        assertTrue(sensorCount(1))
        assertTrue(app.waitFor { chart().data?.dataSets?.size == 1 })
        // with no sensor left the chart area hides; a sensor coming back shows it again
        SensorPlug.unplug(ftdi)
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi))
        assertTrue(sensorCount(0))
        bluetooth(BluetoothAdapter.STATE_ON)
        assertTrue(sensorCount(1))
        assertEquals(View.VISIBLE, app.shown()!!.requireView().findViewById<View>(R.id.sensorsDataLL).visibility)
    }

    @Test
    fun channelsBeyondThePaletteStillGetALine() {
        // three A116 sources give 18 channels, numbered 0 to 17, while the palette has 16 colours
        val a116 = Channel("A116", "a", "м/с^2", arrayOf(floatArrayOf(-19.6f, 19.6f)), floatArrayOf(1f))
        SensorPlug.hid("HID1", LabSensor("Акселерометр", 1000, 1000000, 10000, a116, a116, a116))
        app.start()
        assertTrue(app.waitFor { chart().data?.dataSets?.size == 18 })
    }

    /**
     * Sends the adapter state change that the app listens for, with the given STATE_ON or
     * STATE_OFF value.
     */
    private fun bluetooth(state: Int) = app.activity.sendBroadcast(
        Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

    @Test
    fun playDrawsTheReadingsAndPauseStops() {
        val sensor = Sensors.voltage(1.5f, -2.25f)
        SensorPlug.bt("00:11:22:33:44:55", sensor)
        val thermometer = Sensors.thermometer(20f)
        SensorPlug.hid("HID1", thermometer)
        app.start()
        assertTrue(sensorCount(2))
        assertTrue(app.waitFor { chart().data?.dataSets?.size == 2 })
        app.shown()!!.requireView().findViewById<View>(R.id.playFab).performClick()
        // The map holds the data set objects keyed by the first letter of their label ("U" and
        // "t"). The wait below therefore relies on the app extending these same sets rather than
        // replacing them.
        val lines = chart().data.dataSets.associateBy { it.label.substring(0, 1) }
        // U from -15 to 15 maps onto 0..100: 1.5 is drawn at 55, -2.25 at 42.5; t (0..100) as it is
        assertTrue(app.waitFor { lines.values.all { it.values.size > 4 } })
        // Traced: (1.5 + 15) / 30 × 100 = 55 and (−2.25 + 15) / 30 × 100 = 42.5.
        assertEquals(listOf(55f, 42.5f), lines["U"]!!.values.take(2).map { it.y })
        assertEquals(setOf(20f), lines["t"]!!.values.map { it.y }.toSet())
        assertTrue(sensor.measuring() && "S" in thermometer.commands())
        app.shown()!!.requireView().findViewById<View>(R.id.pauseFab).performClick()
        // After pause, "T" must be the last command the voltmeter received.
        assertTrue("S" in sensor.commands() && sensor.commands().last() == "T")
        app.idle()
        // Counts the points, waits 200 ms, idles again and expects the same count, so no reading
        // is drawn after pause.
        val drawn = lines["U"]!!.values.size
        Thread.sleep(200)
        app.idle()
        assertEquals(drawn, lines["U"]!!.values.size)
    }

    @Test
    fun refreshClosesAndFindsSensorsAgain() {
        val sensor = Sensors.voltage(1f)
        SensorPlug.bt("00:11:22:33:44:55", sensor)
        app.start()
        assertTrue(sensorCount(1))
        // The refresh is issued only once the startup search has cleared alreadyFindingForDevices.
        assertTrue(app.waitFor { !deviceManager.alreadyFindingForDevices.get() })
        val first = deviceManager.sensorList[0]
        app.menu(R.id.menuSensorSetting)
        app.menu(R.id.menuUpdateSensors)
        // !== demands a new sensor object, so refresh must close the old one and find the device
        // again rather than keep it.
        assertTrue(app.waitFor { deviceManager.sensorList.size == 1 && deviceManager.sensorList[0] !== first })
        // "I" is sent twice: once for the startup search and once for the refresh.
        assertEquals(2, sensor.commands().count { it == "I" })
        val list = app.shown()!!.requireView().findViewById<RecyclerView>(R.id.sensorsSettingRW)
        assertEquals(1, list.adapter!!.itemCount)
        // Exactly one item decoration must remain after the refresh, so showing the list again
        // does not stack another one.
        assertEquals(1, list.itemDecorationCount)
    }
}
