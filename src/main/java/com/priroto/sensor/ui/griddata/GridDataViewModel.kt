/*
 * Builds the grid's flat cell list from ChartManager's series and forwards export requests to
 * ExportDataInteractor. loadData returns a lazy Single, so its work runs on whatever scheduler the
 * caller subscribes on. It also records the series count, which is read later through colCount.
 */
package com.priroto.sensor.ui.griddata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.priroto.sensor.ui.chart.ChartManager
import com.priroto.sensor.ui.chart.DataPoint
import com.priroto.sensor.utility.ActivityLifecycleCallbacks
import com.priroto.sensor.utility.MLog

import io.reactivex.Single

import java.text.DecimalFormat

import org.koin.java.KoinJavaComponent

class GridDataViewModel(var chartManager: ChartManager) : ViewModel() {

    var colCount: Int = 0
        get() = colCount_
        set(value) {
            field = value
        }
    private var colCount_: Int = 0

    private val _text = MutableLiveData<String>().apply {
        value = "This is griddata fragment"
    }
    val text: LiveData<String> = _text



    fun loadData(): Single<List<String>>{

        return Single.just("").map { a ->
            //format delimer is , but data delimer is ;
            val df = DecimalFormat("###.##")
            val resumeList = mutableListOf<String>()
            // First header cell, placed above the x column.
            resumeList.add("t,сек")
            try {
                chartManager.getTitles().forEach {
                    resumeList.add(it)
                }
                val dataList: List<List<DataPoint>> = chartManager.getMeasureData()
                colCount_ = dataList.size
                if (dataList.size > 0) {
                    val dlist = dataList[0]
                    // Each row holds the x of point i in the first series, followed by the y of
                    // point i from every series. Two series of three points give a header row plus
                    // three rows of three cells.
                    for (i in 0 until dlist.size) {
                        resumeList.add(df.format(dlist[i].x))
                        for (j in 0 until colCount_) {
                            resumeList.add(df.format(dataList[j][i].y))
                        }
                    }
                }
            }
            catch (e: Exception){
                // If a later series is shorter than the first, the index error lands here, and the
                // rows built so far are still returned.
                MLog.e(e)
            }
            resumeList
        }
    }

    fun saveData(data: List<String>, colCount: Int){
        // Uses the activity ActivityLifecycleCallbacks reports as current.
        val exportDataInteractor = ExportDataInteractor.getInstance(KoinJavaComponent.getKoin().get<ActivityLifecycleCallbacks>().currentActivity)
        exportDataInteractor?.saveDataToFile(colCount, data)
        exportDataInteractor?.openCsv()
    }

}
