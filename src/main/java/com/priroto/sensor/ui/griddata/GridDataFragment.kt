/*
 * Shows measurement data as a grid and lets the user share it as CSV. When the view is created,
 * the fragment loads the flat string list from GridDataViewModel on an IO thread. Back on the main
 * thread, it sizes a GridLayoutManager to the column count and feeds a paged adapter from a
 * MyViewModel keyed by the list. The share button hands the last loaded list and column count to
 * the view model for export, and onDestroyView cancels a load that is still pending.
 */
package com.priroto.sensor.ui.griddata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.priroto.sensor.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.koin.androidx.scope.currentScope

class GridDataFragment : Fragment() {

    private val gridDataViewModel: GridDataViewModel by currentScope.inject()

    lateinit var sensorsDataRW: RecyclerView
    lateinit var dataLoadMsgTV: TextView
    /**
     * Assigned when the load in fillList emits; empty before that. The share button reads it.
     */
    var dataList: List<String> = emptyList()
    /**
     * Cells per row: the series count plus one for the x column. It stays 0 until a load with data
     * arrives.
     */
    var colCount: Int = 0
    private var loadDisposable: Disposable? = null
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_griddata, container, false)

        sensorsDataRW = root.findViewById(R.id.sensorsDataRW)
        dataLoadMsgTV = root.findViewById(R.id.dataLoadMsgTV)

        val shareFab: FloatingActionButton = root.findViewById(R.id.dataShareFab)
        shareFab.setOnClickListener {
            // Before the load emits, this passes an empty list, which writes an empty file before
            // trying to open it.
            gridDataViewModel.saveData(dataList, colCount)
        }

        fillList()
        return root
    }

    private fun fillList(){

        dataLoadMsgTV.visibility = View.VISIBLE
        loadDisposable = gridDataViewModel.loadData().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { arrList ->
                    dataList = arrList
                    // loadData always adds the time header first, so a list of one cell or fewer
                    // has no titles or values. The no-data text then replaces the loading message,
                    // and no grid is set up.
                    if (arrList.size <= 1){
                        dataLoadMsgTV.text = this.getString(R.string.not_data_title)
                        return@subscribe
                    }
                    //count of data
                    colCount = gridDataViewModel.colCount + 1
                    dataLoadMsgTV.visibility = View.INVISIBLE

                    sensorsDataRW.layoutManager = GridLayoutManager(context, colCount)
                    val adapter = DataPageListAdapter()
                    sensorsDataRW.adapter = adapter

                    // A ViewModelProvider scoped to this fragment returns an existing MyViewModel
                    // for the same key, so the key follows the list's contents.
                    val pagedDataViewModel: MyViewModel =
                            ViewModelProvider(this, MyViewModelFactory(arrList)).get(
                                    arrList.hashCode().toString(), MyViewModel::class.java
                            )
                    // Observing with viewLifecycleOwner removes the observer when the view is
                    // destroyed, so a later list is never submitted to a dead adapter.
                    pagedDataViewModel.getData().observe(viewLifecycleOwner, object: Observer<PagedList<MeasureData>>{
                        override fun onChanged(t: PagedList<MeasureData>?) {
                            adapter.submitList(t)
                        }
                    }
                    )

                }
    }

    override fun onDestroyView() {
        // The load's callback touches the views, so it ends with them.
        loadDisposable?.dispose()
        super.onDestroyView()
    }
}
