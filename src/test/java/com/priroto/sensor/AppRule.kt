/*
 * JUnit rule that drives MainActivity through Robolectric, pumps the main looper, and resets the
 * app's static and Koin state after each test. start must run first, since waitFor, shown, menu
 * and activity all use the controller it builds. after closes the activity and devices, and its
 * finally block clears the statics and stops Koin even if closing throws. This way the next test
 * starts from empty state.
 */
package com.priroto.sensor

import android.os.Looper
import androidx.fragment.app.Fragment
import com.priroto.sensor.device.FtdiDevice
import com.priroto.sensor.ui.chart.ChartDraw
import com.priroto.sensor.ui.chart.ChartManager
import com.priroto.sensor.ui.chart.GraphFragment
import com.priroto.sensor.ui.digitalview.DigitalViewFragment
import org.junit.rules.ExternalResource
import org.robolectric.util.ReflectionHelpers
import com.priroto.sensor.ui.griddata.ExportDataInteractor
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android would, and clears what it keeps in static fields after each test. */
class AppRule : ExternalResource() {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun start(): MainActivity {
        // setup runs create, start, post-create, resume and visible, so the first fragment is
        // already added when this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper until cond holds, giving background threads time (5 s at most). */
    fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still passes.
        return cond()
    }

    /**
     * Moves the main looper's clock on by 20 ms and runs what falls due, including delayed posts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

    fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    override fun after() {
        try {
            if (::controller.isInitialized) controller.pause().stop().destroy()
            // Runs before stopKoin, while the Koin graph that holds ChartManager still exists.
            KoinJavaComponent.getKoin().get<ChartManager>().closeAllDevice()
        } finally {
            ChartDraw.dataSets.clear()
            GraphFragment.chInfoList.clear()
            DigitalViewFragment.chInfoList.clear()
            MainActivity.sharedModel = null
            FtdiDevice.m_hDevice = null
            ReflectionHelpers.setStaticField(ExportDataInteractor::class.java, "exportDataInteractor", null)
            stopKoin()
        }
    }
}
