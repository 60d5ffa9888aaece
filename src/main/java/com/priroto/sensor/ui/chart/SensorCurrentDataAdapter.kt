/*
 * Binds a fixed list of ChannelInfo objects to RecyclerView rows, one row per channel, each
 * showing the sensor name followed by "=", the current tempData text, the units and a colored
 * swatch. setData never stores the incoming ChannelData. It only uses it to decide whether to
 * rebind every row, so rows show whatever the ChannelInfo objects hold at the moment of rebinding.
 * Each ViewHolder looks up its views once, when it is constructed.
 */
package com.priroto.sensor.ui.chart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelData
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.MLog

class SensorCurrentDataAdapter(private val channelList: List<ChannelInfo>) :
    RecyclerView.Adapter<SensorCurrentDataAdapter.SensViewHolder>() {

    override fun getItemCount(): Int {
        return channelList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorCurrentDataAdapter.SensViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.sens_current_data_item, parent, false)
        return SensViewHolder(view)
    }

    fun setData(chData: ChannelData){
        // Any exception raised while checking the name or notifying is logged through MLog and not
        // rethrown.
        try {
            chData.channelName
            // A blank or whitespace-only name such as "  " trims to length 0, so no refresh
            // happens. Any other name redraws all rows.
            if(chData.channelName.trim().length==0)return
            notifyDataSetChanged()
        } catch (e: Exception) {
            MLog.e(e)
        }
    }

    override fun onBindViewHolder(holder: SensorCurrentDataAdapter.SensViewHolder, position: Int) {
        // The label ends in "=", so a row reads like "Temp=" with the value and units in their own
        // views beside it.
        holder.sensLabelTV?.text= "${channelList[position].getSensorName()}="
        holder.sensValTV?.text=  channelList[position].tempData
        holder.sensUnitsTV?.text=  channelList[position].units
        holder.circle?.setBackgroundColor(channelList[position].color)
    }

    class SensViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view references are nullable and every bind uses safe calls, so a layout missing one
         * of these ids leaves that part of the row unset.
         */
        var sensLabelTV: TextView? = null
        var sensValTV: TextView? = null
        var sensUnitsTV: TextView? = null
        var circle: View? = null
        var channelInfo: ChannelInfo? = null

        init {
            sensLabelTV = itemView.findViewById(R.id.SensLabelTV)
            sensValTV= itemView.findViewById(R.id.SensValTV)
            sensUnitsTV= itemView.findViewById(R.id.SensUnitsTV)
            circle= itemView.findViewById(R.id.circle)
        }
    }
}
