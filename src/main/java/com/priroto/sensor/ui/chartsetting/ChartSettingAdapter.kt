/*
 * Shows each channel of a given list as one row in a RecyclerView, with the sensor name and, if
 * drawBottomText is set, the caption and units below it. Row taps go back to the caller through
 * the IOnClickSensorSetting callback. Each view holder remembers the ChannelInfo it was last bound
 * to, and the click listener set once in the holder's init reads that field, so a recycled row
 * reports the channel it shows now.
 */
package com.priroto.sensor.ui.chartsetting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.ui.sensorsettings.IOnClickSensorSetting

class ChartSettingAdapter(
    private val channelList: List<ChannelInfo>,
    val onClickSensorSetting: IOnClickSensorSetting,
    val drawBottomText: Boolean
) :
    RecyclerView.Adapter<ChartSettingAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return channelList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.sensors_setting_item, parent, false)
        return MyViewHolder(itemView , onClickSensorSetting)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        holder.sensorFullNameTV?.text = channelList[position].getSensorName()

        // When the flag is false the second text view is never written, so it keeps whatever the
        // inflated layout gives it.
        if (drawBottomText)
            holder.sensorShortNameTV?.text =
                "${channelList[position].caption}" + " " + "${channelList[position].units}"

        // This must be stored on every bind because the holder's single click listener reads it to
        // know which channel to report.
        holder.channelInfo = channelList[position]
    }


    class MyViewHolder(itemView: View, onClickSensorSetting: IOnClickSensorSetting) :
        RecyclerView.ViewHolder(itemView) {
        var sensorFullNameTV: TextView? = null
        var sensorShortNameTV: TextView? = null
        var channelInfo: ChannelInfo? = null

        init {
            sensorFullNameTV = itemView.findViewById(R.id.sensorFullNameTV)
            sensorShortNameTV = itemView.findViewById(R.id.sensorShortNameTV)

            // The listener is attached once per holder; a tap before the first bind finds
            // channelInfo null and does nothing.
            itemView.setOnClickListener {
                channelInfo?.let { it1 ->
                    onClickSensorSetting.sensorClick(
                        it1
                    )
                }
            }

        }

    }
}
