/*
 * Shows a paged list of MeasureData cells, one TextView per item, in a RecyclerView. The fragment
 * submits each PagedList, and DIFF_CALLBACK lets the paging adapter diff the old and new lists by
 * id before rebinding only the changed cells.
 */
package com.priroto.sensor.ui.griddata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.priroto.sensor.R

class DataPageListAdapter : PagedListAdapter<MeasureData, DataPageListAdapter.MyPageViewHolder>(DIFF_CALLBACK) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MyPageViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.sensors_data_item, parent, false)

        return MyPageViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyPageViewHolder, position: Int) {

        val mData = getItem(position)
        // getItem returns null for a position whose page is not loaded yet; the safe call then
        // yields null, whose toString shows the text "null".
        holder.dataTextView?.text = mData?.data.toString()
    }

    class MyPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var dataTextView: TextView? = itemView.findViewById(R.id.sensorValTV)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MeasureData>() {
            // Items match when their ids match, and MeasureDataSource assigns ids as list indices.
            override fun areItemsTheSame(oldData: MeasureData, newData: MeasureData) =
                oldData.id == newData.id

            override fun areContentsTheSame(oldConcert: MeasureData, newConcert: MeasureData) =
                oldConcert == newConcert
        }
    }
}
