/*
 * Passes sensor setting changes to SettingInteractor and reports outcomes through one LiveData,
 * which holds either a status String or a List<ChannelInfo>. Both save methods subscribe on the io
 * scheduler and observe on the main thread. Each writes a fixed confirmation on success or the
 * error's message on failure, so the last call to finish decides the current value.
 */
package com.priroto.sensor.ui.sensorsettings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.MLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class SensorSettingViewModel(
    private val settingInteractor: SettingInteractor
) : ViewModel() {

    /**
     * Starts as an empty String, which the fragment's observer skips.
     */
    private val _data = MutableLiveData<Any>().apply {
        value = ""
    }
    val data: LiveData<Any> = _data

    fun reInitDeviceList() {
        // A fresh subject is created for each call. Every list the interactor emits into it
        // replaces the current data value.
        val pSubj = PublishSubject.create<List<ChannelInfo>>()
        pSubj.subscribe { chList: List<ChannelInfo> -> _data.value = chList }
        settingInteractor.reInitDeviceList(pSubj)
    }

    @Throws(InterruptedException::class)
    fun saveSensorFreqSetting(channelInfo: ChannelInfo, freq: Int) {
        // The save runs on the io scheduler. The confirmation, or the failure's message, is posted
        // on the main thread.
        settingInteractor.saveSensorFreqSetting(channelInfo, freq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _data.value = "Настройки применены" },
                { e -> MLog.e(e); _data.value = e.message ?: e.toString() }
            )
    }

    /**
     * Same flow as saveSensorFreqSetting, applied to the range and acdc values.
     */
    fun saveSensorSettings(channelInfo: ChannelInfo, range: Int, acdc: Char) {
        settingInteractor.saveSensorSettings(channelInfo, range, acdc)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _data.value = "Настройки применены" },
                { e -> MLog.e(e); _data.value = e.message ?: e.toString() }
            )
    }
}
