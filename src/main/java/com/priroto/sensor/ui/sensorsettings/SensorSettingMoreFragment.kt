/*
 * Shows and saves the frequency setting of one sensor channel. Nothing is filled in until the
 * activity-wide SharedViewModel delivers an OPENSENSORSETTING message carrying a ChannelInfo.
 * initData then stores the channel, writes its current frequency into the read-only text field,
 * builds the choice list, and calls initVisual to wire the spinner and the apply button. Picking a
 * spinner item copies that string into the field, and the button sends the field's value,
 * multiplied by 1000, to SensorSettingViewModel. The view model's reply comes back through its
 * data LiveData, which onCreateView's observer toasts before asking the shared model to open the
 * main chart.
 */
package com.priroto.sensor.ui.sensorsettings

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
import com.google.android.material.textfield.TextInputEditText
import com.priroto.sensor.R
import com.priroto.sensor.device.ChannelInfo
import com.priroto.sensor.utility.MsgState
import com.priroto.sensor.utility.SensorInfoUtil
import com.priroto.sensor.utility.SharedMsg
import com.priroto.sensor.utility.SharedViewModel
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.koin.androidx.scope.currentScope

class SensorSettingMoreFragment : Fragment() {

    private lateinit var freqListSpinner: Spinner
    private lateinit var freqTIT: TextInputEditText
    private lateinit var applySettingButton: Button

    /**
     * Frequency choices as strings. initData replaces this list before initVisual builds the
     * adapter over it, so spinner positions index into this same list.
     */
    var freqList: List<String> = mutableListOf()
    /**
     * The channel being edited. It stays null until an OPENSENSORSETTING message arrives, and the
     * apply button does nothing while it is null.
     */
    private var currentChannelInfo: ChannelInfo? = null

    private val sensorSettingViewModelMore by currentScope.inject<SensorSettingViewModel>()
    /**
     * Scoped to the host activity so messages pass between fragments. lazy caches the first
     * result, so if the fragment has no activity on first access the property stays null and every
     * select and observe call on it is skipped.
     */
    protected val sharedModel: SharedViewModel? by lazy {
        activity?.run { ViewModelProvider(this).get(SharedViewModel::class.java) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_sensorsetting_more, container, false)
        // Only non-empty Strings are toasted, so the initial "" and the channel lists that
        // reInitDeviceList posts to the same LiveData never show. The chart opens once the save
        // is confirmed.
        sensorSettingViewModelMore.data.observe(viewLifecycleOwner, {
            if (it is String) {
                if (it.isNotEmpty()) {
                    Toast.makeText(
                        context,
                        it.toString(),
                        Toast.LENGTH_LONG
                    ).show()
                    sharedModel?.select(SharedMsg(MsgState.OPENMAINCHART, 0))
                }
            }
        })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        freqListSpinner = view.findViewById(R.id.freqListSpinner)
        freqTIT = view.findViewById(R.id.freqTIT)
        applySettingButton = view.findViewById(R.id.applySettingButton)

        // Registered after the lookups above, since initData writes to freqTIT and initVisual sets
        // up the spinner and the button.
        initSharedViewModelObserver()
    }

    /**
     * Runs on every OPENSENSORSETTING message, so the adapter and the listeners are replaced each
     * time with ones over the current freqList.
     */
    private fun initVisual() {
        // убираем возможность редактировать значение частоты
        freqTIT.keyListener = null
        // spinner
        val adapter =
            context?.let {
                ArrayAdapter(
                    it,
                    android.R.layout.simple_spinner_item,
                    freqList
                )
            }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        freqListSpinner.adapter = adapter
        // установить тек. позицию, не сработает onItemSelectedListener
        freqListSpinner.setSelection(
            freqList.indexOf(freqTIT.text.toString()), false
        )

        freqListSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                pos: Int,
                id: Long
            ) {
                freqTIT.setText(freqList[pos])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The field can't be typed into, so tapping it opens the spinner's dropdown instead.
        freqTIT.setOnClickListener { freqListSpinner.performClick() }

        applySettingButton.setOnClickListener {
            currentChannelInfo?.let { chInfo ->
                try {
                    // The field's value is multiplied by 1000 and truncated to an Int, e.g. "12.5"
                    // gives 12500.
                    sensorSettingViewModelMore.saveSensorFreqSetting(
                        chInfo,
                        (freqTIT.text.toString().toFloat() * 1000).toInt()
                    )
                } catch (e: Exception) {
                    Toast.makeText(
                        context,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun initSharedViewModelObserver() {
        sharedModel?.selected?.observe(viewLifecycleOwner, {
            when (it.stateName) {
                MsgState.OPENSENSORSETTING -> {
                    initData(it.value)
                }
                MsgState.NEEDUPDATESENSORS -> {
                    // Triggered from elsewhere through the shared model. This fragment doesn't
                    // display the resulting list.
                    sensorSettingViewModelMore.reInitDeviceList()
                }
                else -> {
                }
            }
        })
    }

    private fun initData(value: Any?) {
        // Messages whose value isn't a ChannelInfo are dropped, which leaves the previous channel
        // and views in place.
        if (value is ChannelInfo) {
            currentChannelInfo = value
            // Keeps at most one fractional digit, with a point, and drops a trailing zero, e.g.
            // 12.25 becomes "12.2" and 10.0 becomes "10".
            val decimalFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.ROOT))
            freqTIT.setText(decimalFormat.format(value.getFreq()))
            freqList = SensorInfoUtil.getStrFreqList(value)
            initVisual()
        }
    }

}
