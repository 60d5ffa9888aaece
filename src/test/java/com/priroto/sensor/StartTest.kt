/*
 * Robolectric tests of the app's first screen and its navigation, run through AppRule. The first
 * test checks the start state with no sensor: GraphFragment shown, the connect picture visible,
 * play and pause hidden, and the static sharedModel being the activity's own SharedViewModel. The
 * second test opens each screen from the menu, then posts SharedMsg states through sharedModel and
 * checks the screen each one switches to.
 */
package com.priroto.sensor

import android.view.View
import com.priroto.sensor.ui.chart.GraphFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingMoreFragment
import com.priroto.sensor.ui.digitalview.DigitalViewFragment
import com.priroto.sensor.ui.griddata.GridDataFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingMoreFragment
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test
    fun startShowsChartWithConnectPictureAndNoPlayPause() {
        val activity = app.start()
        assertTrue(app.shown() is GraphFragment)
        val root = app.shown()!!.requireView()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.connectSensorIV).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.playFab).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.pauseFab).visibility)
        // The static MainActivity.sharedModel must be the very instance ViewModelProvider gives
        // for this activity, not a copy.
        assertTrue(MainActivity.sharedModel === androidx.lifecycle.ViewModelProvider(activity).get(com.priroto.sensor.utility.SharedViewModel::class.java))
    }

    @Test
    fun menuOpensEachScreenAndSharedMessagesSwitchScreens() {
        app.start()
        // The menu items are visited in this order, ending with menuChart, so the last step checks
        // the return to GraphFragment.
        mapOf(
            R.id.menuDigitalView to DigitalViewFragment::class.java,
            R.id.menuGridData to GridDataFragment::class.java,
            R.id.menuSensorSetting to SensorSettingFragment::class.java,
            R.id.menuChartSetting to ChartSettingFragment::class.java,
            R.id.menuChart to GraphFragment::class.java
        ).forEach { (item, screen) ->
            app.menu(item)
            assertEquals(screen, app.shown()!!.javaClass)
        }
        mapOf(
            MsgState.OPENSENSORSETTING to SensorSettingMoreFragment::class.java,
            MsgState.OPENCHARTSETTINGMORE to ChartSettingMoreFragment::class.java,
            MsgState.OPENMAINCHART to GraphFragment::class.java
        ).forEach { (state, screen) ->
            MainActivity.sharedModel!!.select(SharedMsg(state, 0))
            // Lets the main looper run the observers and the fragment change before the shown
            // screen is read.
            app.idle()
            assertEquals(screen, app.shown()!!.javaClass)
            // The selected value must still hold the state just posted after the screen switch.
            assertEquals(state, MainActivity.sharedModel!!.selected.value!!.stateName)
        }
    }
}
