/*
 * Discovers USB and paired Bluetooth sensors, opens each one, and keeps only those whose
 * deviceInfo emits a non-empty channel map. Discovery starts at construction through findDevices,
 * and its results pass to initDevicesInfo, which adds sensors and registers their channels with
 * ChartManager on the main thread. The USB attach and permission handlers feed a parallel add path
 * in getDeviceInfo. The USB and Bluetooth detach handlers and the Bluetooth-off handler go through
 * sensorDetached, which stops, closes and removes a sensor and posts DEVICEDETACHED and
 * SENSORSUPDATED. Sensors are matched by mSerialNumber throughout, and a Bluetooth sensor's
 * mSerialNumber is its Bluetooth address.
 */
package com.priroto.sensor.device

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log

import com.priroto.sensor.MainActivity
import com.priroto.sensor.ui.chart.ChartManager
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.atomic.AtomicBoolean

import org.koin.java.KoinJavaComponent

/**
 * Tracks attached USB sensors and paired Bluetooth sensors. A device joins sensorList only after
 * its deviceInfo reports at least one channel; otherwise it is closed.
 */
class DeviceManager(val manager: UsbManager, val context: Context) {
    /**
     * Index positions matter here: the detach handlers first collect indexes and then remove by
     * index.
     */
    var sensorList = mutableListOf<BaseDevice>()
    /**
     * True while a discovery pass runs: it is set at the start of findDevices and
     * turningOnBluetooth and cleared once the Bluetooth scan has finished.
     */
    val alreadyFindingForDevices = AtomicBoolean()
    /**
     * Collects the deviceInfo subscriptions created by initDevicesInfo.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Pause in milliseconds before each Bluetooth socket attempt, and once more before a scan
     * after Bluetooth is turned on.
     */
    private val DELAY_AFTER_CLOSED_BT_SOCKET = 300L

    @Throws(InterruptedException::class)
    fun setFreq(channelInfo: ChannelInfo, freq: Int): Observable<String> {
        for (device in sensorList) {
            if (device.mSerialNumber == channelInfo.serialNumber)
                return device.setFreq(freq)
        }
        return Observable.just("-1")
    }

    /**
     * Uses the same serial lookup as setFreq; with no matching sensor it emits an empty string.
     */
    fun setSettings(channelInfo: ChannelInfo, range: Int, acdc: Char): Observable<String> {
        val device = sensorList.firstOrNull { it.mSerialNumber == channelInfo.serialNumber }
        if (device != null)
            return device.setChannelSettings(channelInfo, range, acdc)
        else
            return Observable.just("")
    }

    val deviceCount: Int get() {
        return sensorList.size
    }

    /**
     * Flattens every sensor's channelInfoMap values into one new list in sensorList order, so two
     * sensors with 2 and 3 channels give 5 entries.
     */
    fun getChannelList(): MutableList<ChannelInfo> {
        val sensSettingList = mutableListOf<ChannelInfo>()
        for (sensor in sensorList)
            sensSettingList.addAll(sensor.channelInfoMap.values.toMutableList())
        return sensSettingList
    }

    /**
     * Starts discovery as soon as the manager is built; an empty result is ignored.
     */
    init {
        findDevices().
        subscribeOn(Schedulers.io()).
        observeOn(Schedulers.computation()).
        subscribe {
            if (it.size > 0)
                initDevicesInfo(it)
        }
    }

    /**
     * A sensor is kept only if its deviceInfo emits a non-empty map; then every channel is
     * registered with ChartManager and SENSORSUPDATED is posted. An empty map or an error closes
     * the sensor instead. Adding happens on the main thread as each deviceInfo completes, so
     * sensorList follows completion order, not discovery order.
     */
    private fun initDevicesInfo(devices: MutableList<BaseDevice>) {
        Log.d("Debug", "initDevicesInfo sensorList = ${devices.size}")
        for (sensor in devices)
            compositeDisposable.add(
                sensor.deviceInfo.
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe({
                        if (it.values.isNotEmpty()) {
                            sensorList.add(sensor)
                            for (channelInfo in it.values)
                                KoinJavaComponent.getKoin().get<ChartManager>().addChannel(channelInfo)
                            MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
                        } else sensor.close()
                    }, { e -> MLog.e(e); sensor.close() })
            )
    }

    /**
     * If several sensors match the address, the last matching index is taken; with no match
     * removedIndex stays -1, which sensorDetached ignores.
     */
    fun btSensorDetached(intent: Intent)  {
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        var removedIndex = -1
        if (device == null) {
            Log.d(ContentValues.TAG, "Detached device not identified as BT device")
            return
        }
        sensorList.forEachIndexed { index, sensor ->
            if (sensor.mSerialNumber == device.address)
                removedIndex = index
        }
        sensorDetached(removedIndex)
    }

    fun usbSensorDetached(intent: Intent)  {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        val removedIndexes = mutableListOf<Int>()
        if (device == null) {
            Log.d(ContentValues.TAG, "Detached device not identified as USB device")
            return
        }
        // Reading serialNumber can throw, and then the detached device cannot be named, so the
        // catch block instead removes every non-Bluetooth sensor that UsbManager no longer lists.
        try {
            val serialNumb = device.serialNumber
            sensorList.forEachIndexed { index, sensor ->
                if (sensor.mSerialNumber == serialNumb)
                    removedIndexes.add(index)
            }
        } catch (error: Exception) {
            Log.d(ContentValues.TAG, "Detached device get serialNumber exception: $error")
            sensorList.forEachIndexed { index, sensor ->
                if (sensor !is BTDevice) {
                    var usbManagerContainsDevice = false
                    // A listed device whose serial cannot be read is skipped, so it never counts
                    // as present.
                    for ((_, dev) in KoinJavaComponent.getKoin().get<UsbManager>().deviceList) {
                        try {
                            if (dev.serialNumber == sensor.mSerialNumber) {
                                usbManagerContainsDevice = true
                                break
                            }
                        } catch (error: Exception) {
                            Log.d(ContentValues.TAG, "Detached! UsbManager get device serialNumber exception: $error")
                        }
                    }
                    if (!usbManagerContainsDevice)
                        removedIndexes.add(index)
                }
            }
        }
        // Highest index first, so earlier removals don't shift the remaining indexes
        for (removedIndex in removedIndexes.reversed())
            sensorDetached(removedIndex)
    }

    /**
     * Steps run in this order: stop measuring, close, drop the sensor's channels from
     * ChartManager, remove it from sensorList, then notify. The sensor reference is kept so it can
     * travel in the DEVICEDETACHED message, and an index of -1 does nothing.
     */
    private fun sensorDetached(removedIndex: Int) {
        if (removedIndex > -1) {
            sensorList[removedIndex].stopMeasure()
            sensorList[removedIndex].close()
            for (channelInfo in sensorList[removedIndex].channelInfoMap)
                KoinJavaComponent.getKoin().get<ChartManager>().removeChannel(channelInfo.value)
            val removedSensor = sensorList[removedIndex]
            sensorList.removeAt(removedIndex)
            MainActivity.sharedModel?.select(SharedMsg(MsgState.DEVICEDETACHED, removedSensor))
            MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
            Log.d(ContentValues.TAG, "Success device detached: ${removedSensor.sensName}")
        }
    }

    /**
     * The device is opened only if no listed sensor has its serial. If the serial cannot be read,
     * searchRes stays -1 and the device is opened anyway, leaving duplicates to initUsbDevice's
     * own isSensorFound check.
     */
    fun usbSensorAttached(intent: Intent)   {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        var searchRes = -1
        if (device == null) {
            Log.d(ContentValues.TAG, "Attached device not identified as USB device")
            return
        }
        try {
            val serialNumb = device.serialNumber
            sensorList.forEachIndexed { index, sensor ->
                if (sensor.mSerialNumber == serialNumb)
                    searchRes = index
            }
        } catch (error: Exception) {
            Log.d(ContentValues.TAG, "Attached device get serialNumber exception: $error")
        }
        if (searchRes < 0)
            getDeviceInfo(initUsbDevice(device))
    }

    /**
     * Answers the permission request sent by initUsbDevice; a denial or a missing device extra
     * does nothing.
     */
    fun receiveUsbPermissionResponse(intent: Intent)  {
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        if (granted) {  //User accepted our USB connection
            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            if (device != null)
                getDeviceInfo(initUsbDevice(device))
        }
    }

    /**
     * Detaches every Bluetooth sensor, while USB sensors stay in sensorList.
     */
    fun turningOffBluetooth()  {
        val removedIndexes = mutableListOf<Int>()
        sensorList.forEachIndexed { index, sensor ->
            if (sensor is BTDevice)
                removedIndexes.add(index)
        }
        // Highest index first, so earlier removals don't shift the remaining indexes
        for (removedIndex in removedIndexes.reversed())
            sensorDetached(removedIndex)
    }

    /**
     * Waits one delay, then scans bonded devices again; the flag is cleared only when that scan
     * emits.
     */
    fun turningOnBluetooth()  {
        alreadyFindingForDevices.set(true)
        turningOnBTFindBTDevices().
        subscribeOn(Schedulers.io()).
        observeOn(Schedulers.computation()).
        subscribe {
            if (it.size > 0)
                initDevicesInfo(it)
            alreadyFindingForDevices.set(false)
        }
    }

    /**
     * Applies the same keep-or-close rule as initDevicesInfo to one device. A null from
     * initUsbDevice (no permission, no matching interface, or a failed postInit) is ignored.
     */
    private fun getDeviceInfo(device: BaseDevice?)  {
        if (device == null)
            return
        device.deviceInfo.
            subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe({
                if (it.values.isNotEmpty()) {
                    sensorList.add(device)
                    for (channelInfo in it.values)
                        KoinJavaComponent.getKoin().get<ChartManager>().addChannel(channelInfo)
                    MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
                } else device.close()
            }, { e -> MLog.e(e); device.close() })
    }

    /**
     * findUsbDevices runs at once on the calling thread, while findBTDevices runs inside map on
     * whatever scheduler the caller subscribes on; the flag is cleared only after both have
     * finished.
     */
    fun findDevices(): Observable<MutableList<BaseDevice>> {
        alreadyFindingForDevices.set(true)
        val finallyDevices = findUsbDevices()
        return Observable.just("").map {
            finallyDevices.addAll(findBTDevices())
            alreadyFindingForDevices.set(false)
            return@map finallyDevices
        }
    }

    /**
     * With two bonded devices this blocks for at least 300 + 2 × 300 = 900 ms before emitting.
     */
    private fun turningOnBTFindBTDevices(): Observable<MutableList<BaseDevice>> {
        return Observable.just("").map {
            Thread.sleep(DELAY_AFTER_CLOSED_BT_SOCKET)
            return@map findBTDevices()
        }
    }

    /**
     * Returns an empty list when there is no adapter or no bonded device. Each bonded device gets
     * a socket attempt after a 300 ms pause, and only those that connect are returned, so the
     * calling thread is blocked throughout.
     */
    private fun findBTDevices (): MutableList<BaseDevice>   {
        Log.d(ContentValues.TAG, "findBluetoothDevices Current thread${Thread.currentThread()}")
        val bluetoothAdapter: BluetoothAdapter? = KoinJavaComponent.getKoin().get<BluetoothManager>().getAdapter()
        if (bluetoothAdapter == null) {
            Log.d(ContentValues.TAG, "This device doesn't support bluetooth")
            return mutableListOf()
        }
        val blueToothDevices: MutableSet<BluetoothDevice> = bluetoothAdapter.getBondedDevices()
        if (blueToothDevices.isEmpty()) {
            Log.d(ContentValues.TAG, "No paired bluetooth devices found")
            return mutableListOf()
        }
        val btSensorList = mutableListOf<BaseDevice>()
        for (btDevice in blueToothDevices) {
            Thread.sleep(DELAY_AFTER_CLOSED_BT_SOCKET)
            initBtDevice(btDevice)?.let { btSensorList.add(it) }
        }
        return btSensorList
    }

    private fun findUsbDevices (): MutableList<BaseDevice>   {
        val deviceList: HashMap<String, UsbDevice> = manager.getDeviceList()
        val usbSensorList = mutableListOf<BaseDevice>()  //finding USB sensors
        for ((_, device) in deviceList)
            initUsbDevice(device)?.let { usbSensorList.add(it) }
        return usbSensorList
    }

    /**
     * The sensor is kept only when its socket opens, and its mSerialNumber becomes the Bluetooth
     * address that btSensorDetached later matches against.
     */
    private fun initBtDevice(btDevice: BluetoothDevice): BaseDevice? {
        Log.d("Debug", "Paired bluetooth device: ${btDevice.name}" )
        val tempSensor = BTDevice(context, btDevice)
        if (tempSensor.tryInitBSocket()) {
            tempSensor.mSerialNumber = btDevice.address
            Log.d("Debug","Init btSensor socket: ${btDevice.address}")
            return tempSensor
        }
        return null
    }

    /**
     * Without permission, it requests permission through a broadcast of
     * MainActivity.ACTION_USB_PERMISSION and returns null, and receiveUsbPermissionResponse
     * retries once the user answers. With permission it checks every interface: a HID interface
     * creates a HidDevice and a vendor-specific one may create an FtdiDevice, each only if its
     * serial is not already in sensorList. If several interfaces match, the last sensor created is
     * the one returned.
     */
    private fun initUsbDevice(device: UsbDevice): BaseDevice? {
        if (manager.hasPermission(device)) {
            var tempSensor: BaseDevice? = null
            for (iIf in 0 until device.interfaceCount) {
                val usbIf = device.getInterface(iIf)
                when (usbIf.interfaceClass) {
                    UsbConstants.USB_CLASS_HID -> {
                        Log.d("Debug", "new Sensor = ${device.serialNumber}")
                        if (!isSensorFound(device.serialNumber.toString())) {
                            Log.d("Debug", "HID Sensor unic: ${device.serialNumber}")
                            tempSensor = HidDevice(manager, device, device.serialNumber.toString())
                        }
                    }
                    UsbConstants.USB_CLASS_VENDOR_SPEC -> {
                        // Requires the exact, case-sensitive manufacturer name "FTDI" and at least
                        // one device reported by FtdiDevice.devicesCount.
                        if (device.manufacturerName.equals("FTDI", false) && (FtdiDevice.devicesCount(context) > 0) && (!isSensorFound(device.serialNumber.toString()))) {
                            Log.d("Debug", "FTDI Sensor unic: ${device.serialNumber}")
                            tempSensor = FtdiDevice(context,device)
                            tempSensor.mSerialNumber = device.serialNumber.toString()
                        }
                        tempSensor?.mSerialNumber = device.serialNumber.toString()
                    }
                }
            }
            // A postInit failure drops the sensor, so the caller receives null.
            try {
                if (tempSensor != null) {
                    tempSensor.postInit()
                    Log.d("Debug", "Add usbSensor ${tempSensor.sensName}")
                }
            } catch (error: Exception) {
                tempSensor = null
                Log.d("Debug", "Sensor postInit exception = $error")
            }
            return tempSensor
        } else {  //Request user permission
            val usbPermissionIntent = PendingIntent.getBroadcast(context, 0, Intent(MainActivity.ACTION_USB_PERMISSION), 0)
            manager.requestPermission(device, usbPermissionIntent)
        }
        return null
    }

    /**
     * Linear search of sensorList by mSerialNumber that returns true at the first match.
     */
    private fun isSensorFound(serialNumber: String): Boolean {
        var sensorFound = false
        for (i in 0 until sensorList.size) {
            Log.d("Debug", "sensorList.get($i)Modifi.sensName =${sensorList.get(i).mSerialNumber}")
            if (sensorList.get(i).mSerialNumber.equals(serialNumber)) {
                return true
            }
        }
        return sensorFound
    }

    /**
     * Closes each sensor and empties the list without removing channels from ChartManager or
     * posting any messages.
     */
    fun closeAllDevice() {
        sensorList.forEach { it -> it.close() }
        sensorList.clear()
        Log.d("Debug", "DeviceManager closeAllDevice")
    }

}
