/*
 * Links the sensor settings screen to the device and chart layers. Frequency and range/coupling
 * changes go to the device as Observables. reInitDeviceList closes every device, then searches
 * again: the search runs on the io scheduler and results are handled on the main thread. Each
 * found sensor's info is then fetched on its own, and after each one the growing list is pushed to
 * the given subject and a SENSORSUPDATED message is sent to the shared model.
 */
package com.priroto.sensor.ui.sensorsettings

import android.util.Log
import com.priroto.sensor.MainActivity
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.ui.chart.ChartManager
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class SettingInteractor(val chartManager: ChartManager, val deviceManager: DeviceManager) {
    var list: MutableList<ChannelInfo> = ArrayList<ChannelInfo>()

    @Throws(InterruptedException::class)
    fun saveSensorFreqSetting(channelInfo: ChannelInfo, freq: Int): Observable<Unit> {
        // The local channel and the chart change only inside map, after setFreq emits; an error
        // from setFreq skips both.
        return deviceManager.setFreq(channelInfo, freq).map{
            channelInfo.setFreq(freq)
            chartManager.changeFreq(channelInfo)
            return@map
        }
    }

    fun saveSensorSettings(channelInfo: ChannelInfo,  range : Int, acdc: Char): Observable<String> {
        return deviceManager.setSettings(channelInfo, range, acdc)
    }

    fun reInitDeviceList(publishSubject: PublishSubject<List<ChannelInfo>>){
        // A search already in progress makes this call do nothing, so no device is closed.
        if(deviceManager.alreadyFindingForDevices.get())
            return
        chartManager.closeAllDevice()
        deviceManager.closeAllDevice()
        // A new list object; a subscriber still holding a list published earlier keeps the old
        // one.
        list = ArrayList<ChannelInfo>()
        Log.d("ContentValues", "reInitDeviceList Current thread " + Thread.currentThread())
        deviceManager.findDevices()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sensorList ->
                Log.d("Debug", "reInitDeviceList deviceManager.devices.count = ${sensorList.count()}")
                // An empty search still publishes the empty list and the update message, so
                // listeners always get an answer.
                if(sensorList.size < 1){
                    publishSubject.onNext(list)
                    MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
                    return@subscribe
                }
                for(sensor in sensorList){
                    sensor.deviceInfo
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(channelInfo@{
                            // Sensors reporting no channels are closed, not added to sensorList or
                            // the chart.
                            if(it.values.isEmpty()) { sensor.close(); return@channelInfo }
                            deviceManager.sensorList.add(sensor)
                            for (channelInfo in it.values){
                                chartManager.addChannel(channelInfo)
                            }
                            for (chInfo in it.values){
                                // Channels whose serial is already in list are skipped here, yet
                                // all of them were added to the chart above.
                                if(!checkSerial(chInfo.serialNumber, list)){
                                    list.add(chInfo)
                                }
                            }
                            // Sent once per sensor, so subscribers see the same list grow step by
                            // step.
                            publishSubject.onNext(list)
                            MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
                        }, { e -> MLog.e(e); sensor.close() })
                }
        }, { e ->
                // A failed search publishes what it has, as an empty result does.
                MLog.e(e)
                publishSubject.onNext(list)
                MainActivity.sharedModel?.select(SharedMsg(MsgState.SENSORSUPDATED, 0))
        })
    }

    /**
     * Linear scan: true as soon as any entry has an equal serial, false for an empty list.
     */
    fun checkSerial(serialNumber: String, list: List<ChannelInfo>) : Boolean{
        for(chInfo in list){
            if(chInfo.serialNumber == serialNumber)
                return true
        }
        return false
    }

}
