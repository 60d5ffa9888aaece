/*
 * Binds a list of strings to grid cells. Each cell shows its value, a particle-size label for
 * positions 0 to 2, and an info icon that opens a dialog. updateVal swaps in a new list and
 * redraws every item. MyViewHolder resolves its views once and picks the dialog text when the icon
 * is tapped.
 */
package com.priroto.sensor.ui.digitalview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.priroto.sensor.R

class SensorsDataAdapter(val activity: Activity) :
    RecyclerView.Adapter<SensorsDataAdapter.MyViewHolder>() {
    /**
     * Starts empty, so the item count is 0 until updateVal is called.
     */
    private var values: List<String> = emptyList()
    var currPos: Int = 0
    lateinit var currViewHolder: MyViewHolder

    /**
     * Keeps the caller's list itself, so the caller's later changes to it appear on the next bind.
     */
    fun updateVal(updateList: List<String>) {
        values = updateList
        // Rebinds all items, with no per-item change tracking.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = values.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.channel_item, parent, false)

        // Holds the most recently created holder.
        currViewHolder = MyViewHolder(itemView, activity)

        return currViewHolder
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        currPos = position
        currViewHolder.pos = position

        holder.channelVal?.text = values[position]

        // Only positions 0 to 2 set a label. For higher positions the label text is not changed
        // here.
        when (position) {
            0 -> {
                holder.particleSizeTV?.text = "PM 0.3 - 1 мкм"
            }
            1 -> {
                holder.particleSizeTV?.text = "PM 1 - 2.5 мкм"
            }
            2 -> {
                holder.particleSizeTV?.text = "PM 2.5 - 10 мкм"
            }
        }
    }

    class MyViewHolder(itemView: View, val activity: Activity) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Entries are ordered to match the labels for positions 0, 1 and 2 set in
         * onBindViewHolder.
         */
        val infoArr = listOf(
            "Показывает концентрацию частиц размером от 0.3 - 1 микрометра",
            "Показывает концентрацию частиц размером от 1 - 2.5 микрометра",
            "Показывает концентрацию частиц размером от 2.5 - 10 микрометра"
        )
        var channelVal: TextView? = null
        var particleSizeTV: TextView? = null

        /**
         * Позиция элемента в recyclerview
         *
         */
        var pos = 0


        init {
            channelVal = itemView.findViewById(R.id.channelValTV)
            particleSizeTV = itemView.findViewById(R.id.particleSizeTV)

            val infoIV = itemView.findViewById<ImageView>(R.id.infoIV)
            // The listener is attached once per holder, so the message is chosen at tap time, not
            // at bind time.
            infoIV.setOnClickListener {
                infoIVOnClick()
            }
        }

        /**
         * The message is chosen by layoutPosition, the cell as the user sees it, so only positions
         * 0 to 2 have text.
         */
        fun infoIVOnClick() {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Информация !")
                .setMessage(infoArr.getOrNull(layoutPosition))
                .setPositiveButton("Понятно") { dialog, which ->
                    dialog.cancel()
                }

            builder.create()
            builder.show()
        }
    }
}
