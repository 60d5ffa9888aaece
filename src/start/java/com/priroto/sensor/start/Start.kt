package com.priroto.sensor.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.priroto.sensor.AppRule
import com.priroto.sensor.R
import com.priroto.sensor.SensorPlug
import com.priroto.sensor.Sensors
import com.priroto.sensor.device.DeviceManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would, under Robolectric: App and MainActivity from the manifest, with
 * the sensor stand-ins named in -Dsensors plugged in (kind:readings, e.g. bt:1.5/2,hid:0.5,ftdi:20;
 * bt is a voltage sensor, hid an accelerometer/gyroscope, ftdi a thermometer). With -Dplay=true it
 * presses Play. It runs a short while and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @get:Rule val app = AppRule()

    @Test
    fun start() {
        val sensors = System.getProperty("sensors", "").split(",").filter { it.isNotBlank() }
        sensors.forEachIndexed { i, spec ->
            val readings = spec.substringAfter(":", "").split("/").mapNotNull { it.toFloatOrNull() }.toFloatArray()
            when (spec.substringBefore(":")) {
                "bt" -> SensorPlug.bt("00:11:22:33:44:%02d".format(i), Sensors.voltage(*readings))
                "hid" -> SensorPlug.hid("HID$i", Sensors.accelerometer(*readings))
                "ftdi" -> SensorPlug.ftdi("FT$i", Sensors.thermometer(*readings))
                else -> error("unknown sensor kind in $spec (bt, hid, ftdi)")
            }
        }
        val activity = app.start()
        app.waitFor { KoinJavaComponent.getKoin().get<DeviceManager>().sensorList.size == sensors.size }
        if (System.getProperty("play") == "true") {
            app.shown()?.view?.findViewById<View>(R.id.playFab)?.performClick()
            val end = System.currentTimeMillis() + 1500
            app.waitFor { System.currentTimeMillis() > end }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
