/*
 * Hosts every screen in one container and passes device broadcasts to the DeviceManager. onCreate
 * publishes the activity and its SharedViewModel through companion fields, gets DeviceManager from
 * Koin, and registers sensorReceiver for USB attach, detach and permission replies and for
 * Bluetooth disconnects and adapter state; onDestroy unregisters it. showFragment swaps screens,
 * either from the options menu or when the shared model's selected message asks for a settings or
 * chart screen. Chart actions in the menu don't switch screens; they post a SharedMsg with value 0
 * to whatever observes the model.
 */
package com.priroto.sensor

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.ui.chart.GraphFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingMoreFragment
import com.priroto.sensor.ui.digitalview.DigitalViewFragment
import com.priroto.sensor.ui.griddata.GridDataFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingMoreFragment
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg
import com.priroto.sensor.utility.SharedViewModel
import org.koin.android.ext.android.get

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Custom action in the receiver's filter; broadcasts with it are handed to
         * receiveUsbPermissionResponse.
         */
        const val ACTION_USB_PERMISSION = "com.priroto.sensor.USB_PERMISSION"

        /**
         * The activity-scoped model, the same instance the fragments get from ViewModelProvider.
         */
        var sharedModel: SharedViewModel? = null

        /**
         * Assigned in onCreate to the activity itself, so it is unset before the first onCreate
         * and points at the newest activity after a recreate.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    private lateinit var deviceManager: DeviceManager

    // Hands USB and Bluetooth events to the DeviceManager
    private val sensorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> deviceManager.usbSensorAttached(intent)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> deviceManager.usbSensorDetached(intent)
                ACTION_USB_PERMISSION -> deviceManager.receiveUsbPermissionResponse(intent)
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> deviceManager.btSensorDetached(intent)
                BluetoothAdapter.ACTION_STATE_CHANGED ->
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_OFF -> deviceManager.turningOffBluetooth()
                        BluetoothAdapter.STATE_ON -> deviceManager.turningOnBluetooth()
                    }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that code reading MainActivity.context or MLog's context during the rest of
        // onCreate finds this activity.
        context = this
        MLog.context = this
        // Assigned before any fragment is added, so fragments that read sharedModel find it set.
        sharedModel = ViewModelProvider(this).get(SharedViewModel::class.java)
        setContentView(R.layout.activity_main)

        // The first request creates the DeviceManager, which starts the sensor scan
        deviceManager = get()
        registerReceiver(sensorReceiver, IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        })

        // On a recreate the fragment manager restores the shown fragment itself; adding
        // GraphFragment again would replace the restored screen.
        if (savedInstanceState == null) showFragment(GraphFragment())
        // The opened fragment reads the same message, so it is left in place
        sharedModel?.selected?.observe(this, Observer {
            // Any other state, such as the menu's marker actions, falls through without changing
            // the screen.
            when (it.stateName) {
                MsgState.OPENSENSORSETTING -> showFragment(SensorSettingMoreFragment())
                MsgState.OPENCHARTSETTINGMORE -> showFragment(ChartSettingMoreFragment())
                MsgState.OPENMAINCHART -> showFragment(GraphFragment())
                else -> {
                }
            }
        })
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver in onCreate; without it each recreated activity would
        // leave its old receiver registered.
        unregisterReceiver(sensorReceiver)
        super.onDestroy()
    }

    private fun showFragment(fragment: Fragment) {
        // replace drops whatever fragment is in R.id.container, and nothing goes on the back
        // stack, so Back leaves the activity instead of returning to the previous screen.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuChart -> showFragment(GraphFragment())
            R.id.menuDigitalView -> showFragment(DigitalViewFragment())
            R.id.menuGridData -> showFragment(GridDataFragment())
            R.id.menuSensorSetting -> showFragment(SensorSettingFragment())
            R.id.menuChartSetting -> showFragment(ChartSettingFragment())
            R.id.menuShowAllPoint -> sharedModel?.select(SharedMsg(MsgState.SHOWALLPOINT, 0))
            R.id.menuStartMarker -> sharedModel?.select(SharedMsg(MsgState.SETSTARTMARKER, 0))
            R.id.menuEndMarker -> sharedModel?.select(SharedMsg(MsgState.SETENDMARKER, 0))
            R.id.menuResetMarkers -> sharedModel?.select(SharedMsg(MsgState.RESETMARKERS, 0))
            R.id.menuUpdateSensors -> sharedModel?.select(SharedMsg(MsgState.NEEDUPDATESENSORS, 0))
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item reports true; unknown ids go to the superclass.
        return true
    }
}
