/*
 * Lists the sensors held by the Koin-provided DeviceManager, one row per sensor showing its
 * sensName. When a row is tapped, its channel is passed to the IOnClickSensorSetting given to the
 * constructor. The count and the row data are read from DeviceManager.sensorList on every call, so
 * the adapter keeps no copy and has to be notified when that list changes.
 */
package com.priroto.sensor.ui.sensorsettings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.DeviceManager
import org.koin.java.KoinJavaComponent

class SensorsSettingAdapter (val onClickSensorSetting: IOnClickSensorSetting) :
RecyclerView.Adapter<SensorsSettingAdapter.MyViewHolder>() {

override fun getItemCount(): Int {
    return KoinJavaComponent.getKoin().get<DeviceManager>().sensorList.size
}

override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
    val itemView =
        LayoutInflater.from(parent.context).inflate(R.layout.sensors_setting_item, parent, false)
    return MyViewHolder(itemView, onClickSensorSetting)
}

override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
    holder.sensorFullNameTV?.text =
        KoinJavaComponent.getKoin().get<DeviceManager>().sensorList[position].sensName
    holder.sensorShortNameTV?.text = ""
    // Each sensor needs at least one channel, since first() throws on an empty map. Only the first
    // channel in the map's iteration order is kept for clicks.
    holder.channelInfo = KoinJavaComponent.getKoin().get<DeviceManager>().sensorList[position].channelInfoMap.values.first()
}

class MyViewHolder(itemView: View, onClickSensorSetting: IOnClickSensorSetting) :
    RecyclerView.ViewHolder(itemView) {
    var sensorFullNameTV: TextView? = null
    var sensorShortNameTV: TextView? = null

    var channelInfo: ChannelInfo? = null

    init {
        sensorFullNameTV = itemView.findViewById(R.id.sensorFullNameTV)
        sensorShortNameTV = itemView.findViewById(R.id.sensorShortNameTV)

        itemView.setOnClickListener {
            // channelInfo is read at click time, so a recycled holder reports the channel from its
            // latest bind. A holder that was never bound does nothing.
            channelInfo?.let { it1 -> onClickSensorSetting.sensorClick(it1) }
        }
    }
}
}
