package com.priroto.sensor.ui.sensorsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priroto.sensor.MainActivity
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg

import org.koin.androidx.scope.currentScope

class SensorSettingFragment: Fragment() , IOnClickSensorSetting {
    private val sensorSettingViewModel: SensorSettingViewModel by currentScope.inject()

    private lateinit var sensorsSettingRW: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_sensorsetting, container,
            false)

        // Create the observer which updates the UI.
        viewModelInfoInit()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Finds the recycler view component
        sensorsSettingRW = view.findViewById(R.id.sensorsSettingRW)
        // Initializes shared model observer
        initSharedViewModelObserver()
        initRW()
    }

    // Initializes all view model observers
    private fun viewModelInfoInit() {
        // Update the recycler view list when data received
        sensorSettingViewModel.data.observe(viewLifecycleOwner, Observer {
            // LiveData delivers to viewLifecycleOwner only from STARTED, after onViewCreated
            // assigns sensorsSettingRW, so initRW never sees it unset. Values that are not a list
            // are ignored.
            if (it is List<*>) {
                initRW()
            }
        })
    }

    // Initializes shared view model observer
    private fun initSharedViewModelObserver() {
        // Create observer and update the data of recycler view
        MainActivity.sharedModel?.selected?.observe(viewLifecycleOwner, Observer {
            // Other states are ignored; nothing is observed if sharedModel is null.
            when (it.stateName) {
                // Only asks the view model to reload; the list itself is rebuilt by the data
                // observer or SENSORSUPDATED.
                MsgState.NEEDUPDATESENSORS -> sensorSettingViewModel.reInitDeviceList()
                MsgState.SENSORSUPDATED -> initRW()
            }
        })
    }

    // Initializes recycler view
    private fun initRW() {
        // Replaces the layout manager and adapter on every call; the fragment itself is the click
        // listener.
        val rwContext = context
        // Creates linear layout manager
        sensorsSettingRW.layoutManager = LinearLayoutManager(rwContext)
        // Creates adapter
        val adapter = SensorsSettingAdapter( this)
        // Assigns adapter
        sensorsSettingRW.adapter = adapter
        // Creates line divider
        val itemDecorator = DividerItemDecoration(rwContext , DividerItemDecoration.VERTICAL)
        // context is non-null here because view callbacks run only while the fragment is attached.
        itemDecorator.setDrawable(ContextCompat.getDrawable(rwContext!!, R.drawable.items_devider)!!)
        // Assigns to recycler view, once, since initRW runs again on every update
        if (sensorsSettingRW.itemDecorationCount == 0) sensorsSettingRW.addItemDecoration(itemDecorator)
    }

    override fun sensorClick(channelInfo: ChannelInfo) {
        // Does nothing when sharedModel is null.
        MainActivity.sharedModel?.select(SharedMsg(MsgState.OPENSENSORSETTING, channelInfo))
    }
}
