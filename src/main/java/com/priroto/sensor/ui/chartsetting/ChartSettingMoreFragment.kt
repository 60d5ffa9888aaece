/*
 * Shows a sensor channel's Y-axis range and AC/DC mode as read-only text fields, each backed by a
 * spinner, and saves the chosen values through the injected SensorSettingViewModel. After binding
 * its views, the fragment listens to the activity-wide SharedViewModel, and an
 * OPENCHARTSETTINGMORE message carrying a ChannelInfo fills the lists and field texts before the
 * spinners and apply button are wired. The apply button turns the shown texts back into list
 * indexes and an ACDCMap character for saving. A non-empty reply from the view model raises a
 * toast and asks the shared model to open the main chart.
 */
package com.priroto.sensor.ui.chartsetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.observe
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.device.VoltageSettingSpecialData
import com.priroto.sensor.ui.sensorsettings.SensorSettingViewModel
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SharedMsg
import com.priroto.sensor.utility.SharedViewModel
import org.koin.androidx.scope.currentScope

class ChartSettingMoreFragment : Fragment() {

    private lateinit var rangeListSpinner: Spinner
    private lateinit var ACDCListSpinner: Spinner
    private lateinit var MinMaxYTIT: TextInputEditText
    private lateinit var AcDcYTIT: TextInputEditText
    private lateinit var applyMinMaxButton: Button
    private lateinit var AcDcYTIL: TextInputLayout

    private val sensorSettingViewModelMore: SensorSettingViewModel by currentScope.inject()
    /**
     * Stays null until a ChannelInfo arrives; until then the apply button does nothing and other
     * shared messages are ignored.
     */
    private var currentChannelInfo: ChannelInfo? = null
    /**
     * Holds one display string per rangeData entry, in map iteration order; the position of the
     * chosen string is what gets saved as the range index.
     */
    private val rangeList: MutableList<String> = mutableListOf()
    private val acDcList: MutableList<String> = mutableListOf()

    /**
     * Activity-scoped, so other fragments in the same activity see the same instance; lazy caches
     * the first result, including null if the fragment had no activity then.
     */
    protected val sharedModel: SharedViewModel? by lazy {
        activity?.run { ViewModelProvider(this).get(SharedViewModel::class.java) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_chartsetting_more, container, false)
        // Tied to the view's lifecycle; empty strings raise no toast. The chart opens once the save
        // is confirmed.
        sensorSettingViewModelMore
                .data
                .observe(viewLifecycleOwner) { infoStr ->
                    if (infoStr is String && infoStr.isNotEmpty()) {
                        Toast.makeText(context, infoStr, Toast.LENGTH_LONG).show()
                        sharedModel?.select(SharedMsg(MsgState.OPENMAINCHART, 0))
                    }
                }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rangeListSpinner = view.findViewById(R.id.rangeListSpinner)
        ACDCListSpinner = view.findViewById(R.id.ACDCListSpinner)
        MinMaxYTIT = view.findViewById(R.id.MinMaxYTIT)
        AcDcYTIT = view.findViewById(R.id.AcDcYTIT)
        applyMinMaxButton = view.findViewById(R.id.applyMinMaxButton)
        AcDcYTIL = view.findViewById(R.id.AcDcYTIL)

        initSharedViewModelObserver()
    }

    private fun initRangeSpinner() {
        // The text field is read-only; clicking it opens the spinner instead
        MinMaxYTIT.keyListener = null
        val adapter: ArrayAdapter<String>? = context?.let {
            ArrayAdapter(
                    it,
                    android.R.layout.simple_spinner_item,
                    rangeList
            )
        }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        rangeListSpinner.adapter = adapter
        // Preselects the entry whose text equals the field; this relies on initRange having
        // already set that text, and the listener is attached only afterwards.
        rangeListSpinner.setSelection(rangeList.indexOf(MinMaxYTIT.text.toString()), false)
        rangeListSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            pos: Int,
                            id: Long
                    ) {
                        // The field's text, not the spinner position, is what the apply button
                        // later reads back.
                        MinMaxYTIT.setText(rangeList[pos])
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        MinMaxYTIT.setOnClickListener { rangeListSpinner.performClick() }
    }

    private fun initACDCSpinner() {
        // The text field is read-only; clicking it opens the spinner instead
        AcDcYTIT.keyListener = null
        acDcList.clear()
        // Only the display half of each ACDCMap value is listed, in the map's value order; the
        // character half is looked up again by index when selecting or saving.
        ChannelInfo.ACDCMap.values.forEach { acDcList.add(it.second) }
        val adapterACDC: ArrayAdapter<String>? = context?.let {
            ArrayAdapter(
                    it,
                    android.R.layout.simple_spinner_item,
                    acDcList
            )
        }
        adapterACDC?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ACDCListSpinner.adapter = adapterACDC
        ACDCListSpinner.setSelection(acDcList.indexOf(AcDcYTIT.text.toString()), false)
        ACDCListSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View?,
                            pos: Int,
                            id: Long
                    ) {
                        // Uses the spinner position directly as the ACDCMap key; a missing key
                        // makes !! throw.
                        val acdc = ChannelInfo.ACDCMap[pos]!!
                        AcDcYTIT.setText(acdc.second)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
        AcDcYTIT.setOnClickListener { ACDCListSpinner.performClick() }
    }

    private fun initVisual() {
        initRangeSpinner()
        initACDCSpinner()

        applyMinMaxButton.setOnClickListener {
            val chInfo = currentChannelInfo
            if (chInfo != null) {
                try {
                    // Gives -1 when the field text matches no entry, and that value is passed on
                    // unchanged.
                    val rangeIndex = rangeList.indexOf(MinMaxYTIT.text.toString())
                    // Non-voltage channels keep this blank character as their AC/DC value.
                    var acdcInt = ' '
                    if (chInfo.specialData is VoltageSettingSpecialData) {
                        val acdcIndex = acDcList.indexOf(AcDcYTIT.text.toString())
                        // If the field text is not in acDcList, the index is -1 and !! throws; the
                        // catch below turns this into a toast.
                        val acdc = ChannelInfo.ACDCMap[acdcIndex]!!
                        acdcInt = acdc.first
                    }
                    sensorSettingViewModelMore.saveSensorSettings(chInfo, rangeIndex, acdcInt)
                } catch (ex: Exception) {
                    // Any failure here, including one thrown by saveSensorSettings, is shown with
                    // its message and nothing is saved.
                    Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun initSharedViewModelObserver() {
        sharedModel
                ?.selected
                ?.observe(viewLifecycleOwner) {
                    when (it.stateName) {
                        MsgState.OPENCHARTSETTINGMORE -> {
                            initData(it.value)
                        }
                        else -> {
                            // Any other message rebuilds everything from the stored channel,
                            // re-creating adapters and re-registering listeners.
                            currentChannelInfo?.let { info -> initData(info) }
                        }
                    }
                }
    }

    private fun initData(value: Any) {
        // Values that are not a ChannelInfo are ignored, leaving the previous channel and fields
        // in place.
        if (value is ChannelInfo) {
            currentChannelInfo = value
            // The field texts must be set before initVisual, because the spinners take their
            // initial selection from them.
            initRange()
            initACDC()
            initVisual()
        }
    }

    private fun initRange() {
        rangeList.clear()
        currentChannelInfo!!.rangeData.entries.forEach {
            // A range pair of 0 and 10 becomes " 0.0.........10.0", leading space included.
            val rangeItem =
                    " ${it.value.first.toFloat()}.........${it.value.second.toFloat()}"
            rangeList.add(rangeItem)
        }
        val minMax =
                " ${currentChannelInfo!!.min}.........${currentChannelInfo!!.max}"
        MinMaxYTIT.setText(minMax)
    }

    private fun initACDC() {
        // The AC/DC selector is only shown for voltage channels
        if (currentChannelInfo?.specialData is VoltageSettingSpecialData) {
            val voltageData = currentChannelInfo!!.specialData as VoltageSettingSpecialData
            // Reverse lookup from the stored voltage character to its display text; with no match
            // the field is set to null and shows empty.
            val currText =
                    ChannelInfo.ACDCMap.values.firstOrNull { it.first == voltageData.voltage }
            AcDcYTIT.setText(currText?.second)
            AcDcYTIL.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the selector but keeps its space in the layout.
            AcDcYTIL.visibility = View.INVISIBLE
        }
    }
}
