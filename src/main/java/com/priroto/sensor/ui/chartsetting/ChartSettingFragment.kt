/*
 * Lists every channel from the DeviceManager in a vertical RecyclerView with a custom divider
 * drawable, and reports a tapped channel to the activity's shared model so the detailed chart
 * settings for it can be opened. The fragment acts as the adapter's click callback. The list is
 * fetched from Koin once, in onViewCreated, and handed to the adapter.
 */
package com.priroto.sensor.ui.chartsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priroto.sensor.MainActivity
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.ui.sensorsettings.IOnClickSensorSetting
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg

import org.koin.android.ext.android.getKoin

class ChartSettingFragment : Fragment(),
    IOnClickSensorSetting {

    /**
     * Set in initRW; reading it before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sensorsSettingRW: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sensorsetting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRW(view)
    }

    private fun initRW(view: View) {
        sensorsSettingRW = view.findViewById(R.id.sensorsSettingRW)

        sensorsSettingRW.layoutManager = LinearLayoutManager(context)

        //full list of sensors
        val sensorList = getKoin().get<DeviceManager>().getChannelList()

        // Passing true makes every row also show the channel's caption and units.
        val adapter = ChartSettingAdapter(sensorList, this, true)
        sensorsSettingRW.adapter = adapter

        //draw divider line between items
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // Both non-null assertions throw if the fragment has no context or the drawable cannot be
        // loaded. This runs from onViewCreated, while the fragment is attached.
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                context!!,
                R.drawable.items_devider
            )!!
        )
        sensorsSettingRW.addItemDecoration(dividerItemDecoration)
    }


    override fun sensorClick(channelInfo: ChannelInfo) {
        // If sharedModel is null the tap is silently dropped because of the safe call.
        MainActivity.sharedModel?.select(SharedMsg(MsgState.OPENCHARTSETTINGMORE, channelInfo))
    }


}
