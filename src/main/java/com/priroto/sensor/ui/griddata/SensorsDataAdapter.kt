/*
 * Shows each string of the list as one RecyclerView row. Each row inflates sensors_data_item, and
 * its holder looks up sensorValTV once, so binding only sets that text.
 */
package com.priroto.sensor.ui.griddata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priroto.sensor.R

class SensorsDataAdapter(private val values: List<String>) : RecyclerView.Adapter <SensorsDataAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return values.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dataTextView: TextView? = null

        init {
            // initializes the view elements
            dataTextView = itemView.findViewById(R.id.sensorValTV)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // creates the view
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.sensors_data_item, parent, false)
        return MyViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // If findViewById found no sensorValTV in the row, the field stays null and ?. skips
        // setting the text.
        holder.dataTextView?.text = values[position]
    }
}
