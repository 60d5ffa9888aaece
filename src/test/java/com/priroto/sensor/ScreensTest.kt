/*
 * Robolectric tests that drive the whole app through its screens, with LabSensor sensors plugged
 * in by SensorPlug. Each test starts MainActivity through AppRule and pumps the main looper until
 * DeviceManager has found the sensors and the shown fragment has drawn them. It then clicks views
 * or menu items and checks what the screens show, what commands the sensor received and what
 * DeviceManager holds. The helpers are used in a fixed order: startWith plugs a sensor and starts,
 * measure records through the play and pause buttons, settingsItem opens a settings list, and
 * applySettings saves and waits for the chart. Recorded points reach the other screens through
 * ChartDraw's static dataSets, which AppRule clears after each test.
 */
package com.priroto.sensor

import android.content.Intent
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.ui.chart.ChartDraw
import com.priroto.sensor.ui.chart.GraphFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingMoreFragment
import com.priroto.sensor.ui.griddata.MeasureData
import com.priroto.sensor.ui.sensorsettings.SensorSettingMoreFragment
import com.priroto.sensor.utility.MLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.LabSensor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val app = AppRule()
    /**
     * Looked up on each use, since AppRule stops Koin after every test and a new graph is built on
     * the next start.
     */
    private val deviceManager get() = KoinJavaComponent.getKoin().get<DeviceManager>()
    /**
     * Searches the fragment now in the container, so it follows screen changes; it throws when no
     * fragment is shown.
     */
    private fun <T : View> view(id: Int): T = app.shown()!!.requireView().findViewById(id)

    private fun startWith(sensor: standin.LabSensor) {
        SensorPlug.bt("00:11:22:33:44:55", sensor)
        app.start()
        // Waits for exactly one sensor and one chart data set, so later steps work on a drawn
        // chart.
        assertTrue(app.waitFor { deviceManager.sensorList.size == 1 && view<LineChart>(R.id.chart).data?.dataSets?.size == 1 })
    }

    private fun measure(points: Int) {
        view<View>(R.id.playFab).performClick()
        // all is true on an empty list, so this check depends on startWith having made sure a data
        // set exists.
        assertTrue(app.waitFor { ChartDraw.dataSets.all { it.values.size > points } })
        view<View>(R.id.pauseFab).performClick()
        app.idle()
    }

    /** Opens a settings list from the menu and gives its only row. */
    private fun settingsItem(menuItem: Int): View {
        app.menu(menuItem)
        val list = view<RecyclerView>(R.id.sensorsSettingRW)
        assertTrue(app.waitFor { list.childCount == 1 })
        return list.getChildAt(0)
    }

    /** Presses a settings screen's apply button and waits for the save to be confirmed and the chart to open. */
    private fun applySettings(button: Int) {
        view<Button>(button).performClick()
        assertTrue(app.waitFor { ShadowToast.getTextOfLatestToast() == "Настройки применены" })
        // Applying returns to GraphFragment; waiting here keeps the next step from searching the
        // settings screen's views.
        assertTrue(app.waitFor { app.shown() is GraphFragment })
    }

    private fun tap(chart: LineChart, x: Double, y: Double) {
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same time and spot give the chart one tap at that pixel.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        app.idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured as drawn, so the marker's box has its real width
    fun markersFollowTapsAndMenuActions() {
        startWith(Sensors.voltage(1.5f, -3f))
        measure(5)
        val chart = view<LineChart>(R.id.chart)
        val entries = ChartDraw.dataSets[0].values
        val transformer = chart.getTransformer(YAxis.AxisDependency.LEFT)
        app.menu(R.id.menuStartMarker)
        // Converting values to pixels through the left-axis transformer lets the tap land on point
        // 2 whatever the chart's scale.
        val p2 = transformer.getPixelForValues(entries[2].x, entries[2].y)
        tap(chart, p2.x, p2.y)
        assertEquals(entries[2], ChartDraw.markerInteractor.startPos)
        // the marker shows the drawn values: U from -15 to 15 maps onto 0..100
        assertEquals("55.0", (chart.marker as View).findViewById<TextView>(R.id.tvContent).text.toString())
        // on the first points the marker's box is kept inside the chart: the first move of the canvas places it
        val moves = mutableListOf<Pair<Float, Float>>()
        chart.draw(object : Canvas() {
            override fun translate(dx: Float, dy: Float) = super.translate(dx, dy).also { moves += dx to dy }
        })
        val (left, top) = moves.first()
        val marker = chart.marker as View
        // The box must lie fully inside the chart: both its left and top edges at or past 0, and
        // its far edges within width and height.
        assertTrue(left >= 0 && left + marker.width <= chart.width && top >= 0 && top + marker.height <= chart.height)
        app.menu(R.id.menuEndMarker)
        val p3 = transformer.getPixelForValues(entries[3].x, entries[3].y)
        tap(chart, p3.x, p3.y)
        assertEquals(entries[3], ChartDraw.markerInteractor.endPos)
        assertEquals("40.0", (chart.marker as View).findViewById<TextView>(R.id.tvContent).text.toString())
        app.menu(R.id.menuResetMarkers)
        // The elvis passes only when both positions are null.
        assertNull(ChartDraw.markerInteractor.startPos ?: ChartDraw.markerInteractor.endPos)
        chart.xAxis.axisMinimum = 3f
        app.menu(R.id.menuShowAllPoint)
        // The axis minimum was shifted to 3, and showing all points must bring it back to 0.
        assertEquals(0f, chart.xAxis.axisMinimum)
    }

    @Test
    fun digitalViewCellsAndInfoDialog() {
        startWith(Sensors.voltage(1f))
        // the last shared message is a marker action, not a sensors update
        app.menu(R.id.menuStartMarker)
        app.menu(R.id.menuDigitalView)
        val grid = view<RecyclerView>(R.id.sensorRW)
        assertTrue(app.waitFor { grid.childCount == 1 })
        val cell = grid.getChildAt(0)
        // With nothing measured, the value cell shows dashes.
        assertEquals("---", cell.findViewById<TextView>(R.id.channelValTV).text.toString())
        assertEquals("PM 0.3 - 1 мкм", cell.findViewById<TextView>(R.id.particleSizeTV).text.toString())
        cell.findViewById<View>(R.id.infoIV).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Показывает концентрацию частиц размером от 0.3 - 1 микрометра",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertTrue(!dialog.isShowing)
        for (serial in listOf("HID1", "HID2", "HID3")) {
            val hid = SensorPlug.hid(serial, Sensors.thermometer(1f))
            // Each sensor arrives as a USB attach broadcast, which MainActivity's receiver hands
            // to DeviceManager.
            app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hid))
        }
        // childCount counts only laid-out rows, hence at least 4; the adapter count below is the
        // exact check.
        assertTrue(app.waitFor { deviceManager.sensorList.size == 4 && grid.childCount >= 4 })
        assertEquals(4, grid.adapter!!.itemCount)
        // the fourth cell has no size label and no info text
        grid.getChildAt(3).findViewById<View>(R.id.infoIV).performClick()
        // Pressing info on that cell still opens a fresh dialog, not nothing.
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun dataTableAndCsvExport() {
        startWith(Sensors.voltage(1.5f, -3f))
        measure(3)
        val rows = ChartDraw.dataSets[0].values.size
        app.menu(R.id.menuGridData)
        val grid = view<RecyclerView>(R.id.sensorsDataRW)
        @Suppress("UNCHECKED_CAST")
        val adapter = grid.adapter as PagedListAdapter<MeasureData, *>
        // The list is flat, two cells per row: one header row plus one row per point, so 3 points
        // give 8 cells.
        assertTrue(app.waitFor { adapter.currentList?.size == (rows + 1) * 2 })
        val cells = adapter.currentList!!.map { it.data }
        assertEquals(listOf("t,сек", "U В", "0.01", "1.5", "0.02", "-3"), cells.take(6))
        view<View>(R.id.dataShareFab).performClick()
        val file = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "measurementData.csv")
        // The exported CSV must read correctly as windows-1251.
        val lines = file.readText(charset("windows-1251")).lines()
        assertEquals(listOf("t,сек;U В", "0.01;1.5", "0.02;-3"), lines.take(3))
        // Non-empty lines must equal the header plus one per point, so a trailing newline is
        // allowed but extra rows aren't.
        assertEquals(rows + 1, lines.count { it.isNotEmpty() })
        val viewer = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The file is handed to a viewer through the content provider with this authority, with
        // read permission on its URI.
        assertEquals("com.priroto.sensor.provider", viewer.data!!.authority)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun dataTableWithNothingRecorded() {
        app.start()
        // the table loads on the io scheduler; held back here, the share button is pressed before it arrives
        val io = TestScheduler()
        // Every io task queues on this scheduler until triggerActions, so the share press happens
        // with nothing loaded; reset in finally keeps the handler from leaking into other tests.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            app.menu(R.id.menuGridData)
            view<View>(R.id.dataShareFab).performClick()
            io.triggerActions()
        } finally {
            RxJavaPlugins.reset()
        }
        // With nothing recorded, the screen must settle on the no-data message.
        assertTrue(app.waitFor { view<TextView>(R.id.dataLoadMsgTV).text == app.activity.getString(R.string.not_data_title) })
    }

    @Test
    fun dataTableFollowsTheChartWhenTheScreenIsRebuilt() {
        SensorPlug.bt("00:11:22:33:44:55", Sensors.voltage(1.5f))
        val hid = SensorPlug.hid("HID1", Sensors.thermometer(20f))
        app.start()
        // Two sensors mean two data sets before recording starts.
        assertTrue(app.waitFor { deviceManager.sensorList.size == 2 && view<LineChart>(R.id.chart).data?.dataSets?.size == 2 })
        measure(3)
        app.menu(R.id.menuGridData)
        assertTrue(app.waitFor { view<RecyclerView>(R.id.sensorsDataRW).adapter?.itemCount ?: 0 > 3 })
        // the thermometer leaves while the table is shown, then the screen is rebuilt, as on rotation
        SensorPlug.unplug(hid)
        app.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, hid))
        assertTrue(app.waitFor { deviceManager.sensorList.size == 1 })
        // recreate destroys and rebuilds the activity; the table screen survives because onCreate
        // adds GraphFragment only when there is no saved state.
        app.controller.recreate()
        @Suppress("UNCHECKED_CAST")
        val adapter = { view<RecyclerView>(R.id.sensorsDataRW).adapter as PagedListAdapter<MeasureData, *>? }
        assertTrue(app.waitFor { adapter()?.currentList != null })
        // Each row now holds only time and the voltage column; nothing remains for the
        // thermometer.
        assertEquals(listOf("t,сек", "U В", "0.01", "1.5"), adapter()!!.currentList!!.take(4).map { it.data })
    }

    @Test
    fun sensorSettingsChangeTheFrequency() {
        val sensor = Sensors.voltage(1f)
        startWith(sensor)
        val item = settingsItem(R.id.menuSensorSetting)
        assertEquals("Вольтметр", item.findViewById<TextView>(R.id.sensorFullNameTV).text.toString())
        item.performClick()
        app.idle()
        assertTrue(app.shown() is SensorSettingMoreFragment)
        val freq = view<TextInputEditText>(R.id.freqTIT)
        // The field holds a thousandth of the device rate: the 100 chosen below is sent as
        // FREQ=100000.
        assertEquals("10", freq.text.toString())
        val spinner = view<Spinner>(R.id.freqListSpinner)
        assertEquals(10, spinner.adapter.count)
        freq.setText("abc")
        view<Button>(R.id.applySettingButton).performClick()
        // Text that isn't a number is refused with a toast that quotes it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("abc"))
        // Entry 6 of the ten 1-2-5 labels is 100, which fills the text field; false skips the
        // animation.
        spinner.setSelection(6, false)
        app.idle()
        assertEquals("100", freq.text.toString())
        applySettings(R.id.applySettingButton)
        assertEquals(100000, sensor.freq())
        // Filtering on FREQ=1 leaves only the applied command; a second send or another rate
        // starting with 1 would show up too.
        assertEquals(listOf("FREQ=100000"), sensor.commands().filter { it.startsWith("FREQ=1") })
        assertEquals(100000, deviceManager.getChannelList()[0].getRealFreq())
    }

    @Test
    @Config(qualifiers = "ru")
    fun sensorSettingsKeepAFractionalPeriodWhereCommaIsTheDecimalMark() {
        // The rate 500 comes back as 0.5 in the field and 100 as the first list entry 0.1, the
        // same thousandth as in the test before.
        val sensor = LabSensor("Вольтметр", 100, 1000000, 500, LabSensor.Channel("B416", "U", "В", arrayOf(floatArrayOf(-15f, 15f))))
        startWith(sensor)
        settingsItem(R.id.menuSensorSetting).performClick()
        app.idle()
        // Even under the ru locale the field shows a point, and applying sends FREQ=500 unchanged.
        assertEquals("0.5", view<TextInputEditText>(R.id.freqTIT).text.toString())
        assertEquals("0.1", view<Spinner>(R.id.freqListSpinner).adapter.getItem(0))
        applySettings(R.id.applySettingButton)
        assertEquals(listOf("FREQ=500"), sensor.commands().filter { it.startsWith("FREQ=5") })
    }

    @Test
    fun chartSettingsChangeTheRange() {
        val sensor = Sensors.voltage(1f)
        startWith(sensor)
        val item = settingsItem(R.id.menuChartSetting)
        assertEquals("U В", item.findViewById<TextView>(R.id.sensorShortNameTV).text.toString())
        item.performClick()
        app.idle()
        assertTrue(app.shown() is ChartSettingMoreFragment)
        assertEquals(" -15.0.........15.0", view<TextInputEditText>(R.id.MinMaxYTIT).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.AcDcYTIL).visibility)
        assertEquals("Постоянный ток", view<TextInputEditText>(R.id.AcDcYTIT).text.toString())
        // the platform may report a selection with no item view, as when a spinner restores its state
        view<Spinner>(R.id.rangeListSpinner).run { onItemSelectedListener!!.onItemSelected(this, null, 1, 1L) }
        // Range index 2 and the first AC/DC entry are chosen; applying must send the channel, the
        // range and the voltage mode as separate commands.
        view<Spinner>(R.id.rangeListSpinner).setSelection(2, false)
        view<Spinner>(R.id.ACDCListSpinner).setSelection(0, false)
        app.idle()
        applySettings(R.id.applyMinMaxButton)
        assertTrue(sensor.commands().containsAll(listOf("SRC_CHANNEL=0", "RANGE=2", "VOLTAGE=A")))
        val channel = deviceManager.getChannelList()[0]
        // The channel's own min and max follow the chosen range.
        assertEquals(-5f to 5f, channel.min to channel.max)
        assertEquals(10f, channel.getLinearCoeff())
    }

    @Test
    fun errorsAreLoggedAndRecorded() {
        val error = IllegalStateException("сбой")
        // MLog.e must both record the exception with Crashlytics and log under its TAG a message
        // naming the calling class.
        MLog.e(error, "контекст")
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.contains(error))
        assertTrue(ShadowLog.getLogsForTag(MLog.TAG).any { it.msg.contains("ScreensTest") })
    }
}
