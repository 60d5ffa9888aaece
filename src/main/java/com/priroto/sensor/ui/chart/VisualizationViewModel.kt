/*
 * Exposes the flattened channel list and the latest channel reading to the UI through LiveData.
 * reBuildDeviceInfo gathers the channelInfoMap values of every sensor into one list. startMeasure
 * subscribes to each sensor's measurement stream on the IO scheduler and delivers non-null
 * readings on the main thread. Each subscription is held in one CompositeDisposable, which
 * stopMeasure clears and onCleared disposes.
 */
package com.priroto.sensor.ui.chart

import android.content.ContentValues
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.priroto.sensor.device.BaseDevice
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.utility.MLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.java.KoinJavaComponent

class VisualizationViewModel(val deviceManager: DeviceManager) : ViewModel() {
    private val channelInfo_ = MutableLiveData<List<ChannelInfo>>()
    val channelInfo: LiveData<List<ChannelInfo>> get() = channelInfo_

    private val channelData_ = MutableLiveData<ChannelData>()
    val channelData: LiveData<ChannelData> get() = channelData_

    fun reBuildDeviceInfo() {
        //re-build the channel info list from the sensor list.
        val koin = KoinJavaComponent.getKoin()
        // The sensor list here comes from the DeviceManager resolved from Koin at call time, not
        // from the constructor property.
        val deviceManager: DeviceManager = koin.get()
        val sensorList: List<BaseDevice> = deviceManager.sensorList
        //collect the channel infos of every sensor
        val channels: MutableList<ChannelInfo> = mutableListOf()
        for (sensor in sensorList) {
            channels.addAll( sensor.channelInfoMap.values)
        }
        // Setting value must happen on the main thread, and it replaces the whole list for
        // observers.
        channelInfo_.value = channels
    }

    fun getDeviceCount(): Int {
        return deviceManager.deviceCount
    }

    private val compositeDisposable = CompositeDisposable()

    @Throws(InterruptedException::class)
    fun startMeasure() {
        // With no devices, nothing is subscribed.
        if (deviceManager.deviceCount < 1) {
            return
        }

        // One subscription is made per sensor, and all of them write the same LiveData, so
        // channelData holds whichever sensor's reading arrived last.
        deviceManager.sensorList.forEach { it: BaseDevice ->
            val disposable = it.startMeasure()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ v: ChannelData? ->
                    if (v != null) {
                        // observeOn(mainThread) is what allows value to be set directly here.
                        channelData_.value = v
                    }
                }, { e -> MLog.e(e) })
            compositeDisposable.add(disposable)
        }
    }

    fun stopMeasure() {
        try {
            if (deviceManager.deviceCount < 1) {
                return
            }
            deviceManager.sensorList.forEach { it: BaseDevice ->
                it.stopMeasure()
            }
        } catch (e: Exception) {
            // A throwing sensor stops the loop, so sensors after it in the list are not asked to
            // stop.
            Log.d(ContentValues.TAG, "stopMeasure: e=${e.message}")
        } finally {
            // clear() keeps the container reusable, so startMeasure can run again. It also runs
            // when a sensor's stopMeasure throws.
            compositeDisposable.clear()
        }
    }

    override fun onCleared() {
        // Unlike clear, dispose makes the container dispose anything added later, so no
        // subscription outlives the ViewModel.
        compositeDisposable.dispose()
        super.onCleared()
    }

}
