/*
 * A fragment that shows live sensor data on a line chart and drives measuring through play and
 * pause buttons. It observes channel info, which registers drawers in chartManager and mirrors
 * them into the shared chInfoList, and it observes channel data, which feeds points. It also
 * reacts to shared-model messages about device detach, markers and sensor updates. Play and pause
 * call both the view model and chartManager, so data and chart state change together.
 */
package com.priroto.sensor.ui.chart

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.priroto.sensor.MainActivity
import com.priroto.sensor.R
import com.priroto.sensor.device.BaseDevice
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.MsgState
import org.koin.android.ext.android.getKoin
import org.koin.androidx.scope.currentScope

class GraphFragment : Fragment() {
    private val graphViewModel: VisualizationViewModel by currentScope.inject()
    private val chartManager: ChartManager = getKoin().get()

    private lateinit var playFab: FloatingActionButton
    private lateinit var pauseFab: FloatingActionButton

    private lateinit var connectSensorIV: ImageView
    private lateinit var sensorsDataLL: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_graph, container, false)

        // Init UI elements
        playFab = root.findViewById(R.id.playFab)
        pauseFab = root.findViewById(R.id.pauseFab)

        connectSensorIV = root.findViewById(R.id.connectSensorIV)
        sensorsDataLL = root.findViewById(R.id.sensorsDataLL)

        // Observers are registered here, but LiveData delivers only once the view lifecycle is
        // started. That is after onViewCreated has set the chart, so addChannel finds a non-null
        // chart.
        viewModelInfoInit()
        listenData()
        return root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Exceptions from the click handlers are logged instead of propagating out of the
        // listener.
        playFab.setOnClickListener {
            try {
                onPlayClick()
            } catch (e: Exception) {
                MLog.e(e)
            }
        }

        pauseFab.setOnClickListener {
            try {
                onPauseClick()
            } catch (e: Exception) {
                MLog.e(e)
            }
        }

        try {
            // The chart is assigned first so that surviving drawers are rebound before
            // reinitMarker. On a first start the map is empty and reinitMarker does nothing.
            chartManager.setChart_(view.findViewById(R.id.chart))
            chartManager.reinitMarker()

            // Create liveData and observers
            initSharedViewModelObserver()
            // Hide connect usb image if we have connected device
            val devCount = graphViewModel.getDeviceCount()
            connectUSBImageViewSetVisible(devCount == 0)
        } catch (e: Exception) {
            MLog.e(e)
        }
    }

    override fun onPause() {
        // Measurement is stopped whenever the fragment pauses. The button state is then recomputed
        // from the current device count.
        onPauseClick()
        val devCount = graphViewModel.getDeviceCount()
        connectUSBImageViewSetVisible(devCount == 0)
        super.onPause()
    }

    private fun onPauseClick() {
        graphViewModel.stopMeasure()
        chartManager.stopMeasure()
        pauseFab.visibility = View.INVISIBLE
        playFab.visibility = View.VISIBLE
    }

    @Throws(InterruptedException::class)
    private fun onPlayClick() {
        graphViewModel.startMeasure()
        chartManager.initStart()

        pauseFab.visibility = View.VISIBLE
        playFab.visibility = View.INVISIBLE
    }

    private fun viewModelInfoInit() {
        // Each delivery re-offers every channel, and chartManager skips UIDs it already holds.
        graphViewModel.channelInfo.observe(viewLifecycleOwner) { chInfo ->
            try {
                for (channelInfo in chInfo) {
                    chartManager.addChannel(channelInfo)
                }
                // The list is appended only when it is empty, or when the first incoming serial
                // differs from the first stored one, and only with channels it does not hold yet.
                if (chInfoList.isNotEmpty()) {
                    if (chInfo.isNotEmpty()) {
                        // Suppose chInfoList holds [A1, A2] with serial S1. Incoming [B1] with
                        // serial S2 gives [A1, A2, B1]. Incoming [A1, A3] with serial S1 adds
                        // nothing, not even A3.
                        if (chInfoList[0].serialNumber != chInfo[0].serialNumber) {
                            for (chInf in chInfo) {
                                if (chInf !in chInfoList) chInfoList.add(chInf)
                            }
                        }
                    }
                } else {
                    for (chInf in chInfo) {
                        chInfoList.add(chInf)
                    }
                }
            } catch (e: Exception) {
                MLog.e(e)
            }
        }
    }

    private fun listenData() {
        // Every emitted value goes to chartManager, which drops values for channels it has no
        // drawer for.
        graphViewModel.channelData.observe(viewLifecycleOwner) { channelData ->
            chartManager.addPoint(channelData)
        }
    }

    private fun initSharedViewModelObserver() {
        // If sharedModel or its selected is null, no observer is attached and these messages are
        // never handled.
        MainActivity.sharedModel?.selected?.observe(viewLifecycleOwner) { item ->
            when (item.stateName) {
                MsgState.DEVICEDETACHED -> {
                    // A DEVICEDETACHED message must carry a BaseDevice as its value, or the cast
                    // throws.
                    sensorDetached(item.value as BaseDevice)
                }
                MsgState.SHOWALLPOINT -> {
                    showAllPoint()
                }
                MsgState.SETSTARTMARKER -> {
                    chartManager.setStartMarker()
                }
                MsgState.SETENDMARKER -> {
                    chartManager.setEndMarker()
                }
                MsgState.RESETMARKERS -> {
                    chartManager.resetMarkers()
                }
                MsgState.SENSORSUPDATED -> {
                    // Drawers are dropped before reBuildDeviceInfo, so channel info delivered
                    // afterwards is not skipped by addChannel's duplicate check.
                    chartManager.closeAllDevice()
                    uiRebuild()
                    graphViewModel.reBuildDeviceInfo()
                }
                else -> {
                }
            }
        }
    }

    private fun showAllPoint() {
        chartManager.showAllPoint()
    }

    /**
     * When true, the connect image shows and both buttons are GONE. When false, the image is GONE,
     * play is VISIBLE and pause is INVISIBLE, which is the stopped state.
     */
    private fun connectUSBImageViewSetVisible(isVisible: Boolean) {
        if (isVisible) {
            connectSensorIV.visibility = View.VISIBLE
            playFab.visibility = View.GONE
            pauseFab.visibility = View.GONE
        } else {
            connectSensorIV.visibility = View.GONE
            playFab.visibility = View.VISIBLE
            pauseFab.visibility = View.INVISIBLE
        }
    }

    private fun uiRebuild() {
        val devCount = graphViewModel.getDeviceCount()
        if (devCount == 0) {
            // INVISIBLE keeps the panel's layout space while it is hidden.
            sensorsDataLL.visibility = View.INVISIBLE
            connectUSBImageViewSetVisible(true)
        } else {
            sensorsDataLL.visibility = View.VISIBLE
            connectUSBImageViewSetVisible(false)
        }
    }

    private fun sensorDetached(device: BaseDevice) {
        try {
            Log.d("Debug", "sensorDetached ${device.mSerialNumber}")
            // The whole list is cleared on any detach, whichever device left. Drawers in
            // chartManager are left untouched here.
            chInfoList.clear()
            uiRebuild()
        } catch (e: Exception) {
            MLog.e(e)
        }
    }

    companion object {
        /**
         * Held in the companion, so one list is shared by all fragment instances and persists
         * across view recreation.
         */
        var chInfoList: MutableList<ChannelInfo> = mutableListOf()
    }
}
