/*
 * Shows one grid cell per device from the injected VisualizationViewModel, each cell starting as
 * "---". onCreateView inflates the layout and starts observing channelInfo. onViewCreated
 * subscribes to the activity's shared model and requests a device-info rebuild. Each channelInfo
 * emission merges channels into the companion list and replaces the grid's layout manager and
 * adapter. onPause stops measurement.
 */
package com.priroto.sensor.ui.digitalview

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priroto.sensor.MainActivity
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.ui.chart.VisualizationViewModel
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.MsgState
import org.koin.androidx.scope.currentScope

class DigitalViewFragment : Fragment() {
    companion object {
        /**
         * Shared by every instance of this fragment and kept across view recreation. Channels are
         * appended to it, each once, and never removed here.
         */
        var chInfoList: MutableList<ChannelInfo> = mutableListOf()
    }

    private lateinit var recyclerView: RecyclerView
    private val visualizationViewModel: VisualizationViewModel by currentScope.inject()
    private val channelInfoArr: List<ChannelInfo> = arrayListOf()
    var dataList: MutableList<String> = mutableListOf()

    /**
     * Метод инициализации наблюдателя текущего ViewModel
     * на состояние обновления пакета датчиков
     *
     */
    private fun initSharedViewModelObserver() {
        MainActivity.sharedModel?.selected?.observe(viewLifecycleOwner, {
            // Only SENSORSUPDATED triggers a rebuild; every other state is ignored here.
            when (it.stateName) {
                MsgState.SENSORSUPDATED -> {
                    visualizationViewModel.reBuildDeviceInfo()
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSharedViewModelObserver()
        // Requests a rebuild once when the view is created, without waiting for a SENSORSUPDATED
        // message.
        visualizationViewModel.reBuildDeviceInfo()
    }

    private fun viewModelInfoInit() {
        visualizationViewModel.channelInfo.observe(viewLifecycleOwner, { it ->
            try {
                val devCount = visualizationViewModel.getDeviceCount()
                Log.d("Debug", "GraphFragment viewModelInfoInit ")

                //Обновляем список каналов
                if (chInfoList.isEmpty() || it.isEmpty()) {
                    // When the stored list is empty, all incoming channels are appended with no
                    // duplicate check; an empty incoming list appends nothing.
                    it.forEach { chInfo ->
                        chInfoList.add(chInfo)
                    }
                } else if (chInfoList[0].serialNumber != it[0].serialNumber) {
                    it.forEach { chInfo ->
                        if (chInfo !in chInfoList) chInfoList.add(chInfo)
                    }
                }

                recyclerView.apply {
                    // The column count equals the device count, so 3 devices place three cells in
                    // one row. A count of 0 makes GridLayoutManager throw, and the catch below
                    // logs it.
                    layoutManager = GridLayoutManager(this@DigitalViewFragment.context, devCount, RecyclerView.VERTICAL, false);

                    // Clearing first keeps exactly devCount placeholders instead of adding more on
                    // every emission.
                    dataList.clear()
                    for (x in 0..devCount - 1) {
                        dataList.add("---")
                    }

                    // A new adapter is made on each emission. With no attached activity it is
                    // null, so the grid has no adapter.
                    val rvAdapter = activity?.let { it1 -> SensorsDataAdapter(it1) }
                    adapter = rvAdapter

                    rvAdapter?.updateVal(dataList)
                }
            } catch (e: Exception) {
                MLog.e(e)
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_digitalview, container, false)

        recyclerView = root.findViewById(R.id.sensorRW)

        viewModelInfoInit()

        return root
    }

    override fun onPause() {
        super.onPause()
        // Measurement stops whenever the fragment pauses, not only when it is destroyed.
        visualizationViewModel.stopMeasure()
    }
}
