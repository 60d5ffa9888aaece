/*
 * Turns the given string list into LiveData of paged MeasureData. A MyDataSourceFactory wraps the
 * list, and LivePagedListBuilder loads it in pages of 100 with placeholders off; getData exposes
 * the result.
 */
package com.priroto.sensor.ui.griddata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

class MyViewModel(val mList: List<String>) : ViewModel() {

    private val PAGE_SIZE = 100
    private var list: LiveData<PagedList<MeasureData>> = MutableLiveData()

    private var mutableLiveData: MutableLiveData<MeasureDataSource> = MutableLiveData()

    init {
        val dataSourceFactory by lazy {
            MyDataSourceFactory(mList)
        }
        // Replaces the empty LiveData above with the factory's own, which receives every data
        // source the factory creates.
        mutableLiveData = dataSourceFactory.mutableLiveData

        // creating the config object
        val config = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(PAGE_SIZE)
            .build()

        // creating live paged list and setting to list to handle the lifecycle events
        list = LivePagedListBuilder(dataSourceFactory, config).build()

    }
    fun getData() = list

}
