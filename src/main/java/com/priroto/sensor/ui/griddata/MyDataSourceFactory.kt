package com.priroto.sensor.ui.griddata

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

class MyDataSourceFactory(val mList: List<String>) :
    DataSource.Factory<Int, MeasureData>() {
    // creating the mutable live data object for communication between data source and view model
    val mutableLiveData = MutableLiveData<MeasureDataSource>()

    /**
     * Called for each new source after invalidation, possibly off the main thread, so postValue is
     * used.
     */
    override fun create(): DataSource<Int, MeasureData> {
        val measureData = MeasureDataSource(mList)

        // publishes the newly created data source
        mutableLiveData.postValue(measureData)
        return measureData
    }

}
