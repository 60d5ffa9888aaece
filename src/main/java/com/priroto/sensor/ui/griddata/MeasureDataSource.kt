/*
 * Serves a fixed list of strings to the paging library, wrapping each string as a MeasureData
 * whose id is its index. Both loads scan the whole list for ids inside the requested window. They
 * answer synchronously, because Single.just without a scheduler runs on the calling thread.
 */
package com.priroto.sensor.ui.griddata

import androidx.paging.PositionalDataSource

import io.reactivex.Single

class MeasureDataSource(val mList: List<String>) : PositionalDataSource<MeasureData>() {

        var measureList: MutableList<MeasureData> = mutableListOf()
        init{
            for(i in 0..mList.size-1){
                measureList.add(
                    MeasureData(i, mList[i])
                )
            }
        }

    override fun loadRange(
        params: LoadRangeParams,
        callback: LoadRangeCallback<MeasureData>
    ) {
        Single.just(measureList).map {list ->
            var mList = mutableListOf<MeasureData>()
            list.forEach {
                // The window is half-open: start 20 with load size 10 selects ids 20 through 29.
                if(it.id  >= params.startPosition &&
                    it.id < params.loadSize+params.startPosition){
                    mList.add(it)
                }
            }

            mList
        }.subscribe{ res ->
            callback.onResult(res)
        }
    }


    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<MeasureData>
    ) {
        // статический массив параметров
        Single.just(measureList).map {list ->
            var mList = mutableListOf<MeasureData>()
            list.forEach {
                // Uses the same window as loadRange, taken from the requested start and size; the
                // result is always reported at position 0.
                if(it.id >= params.requestedStartPosition &&
                    it.id < params.requestedLoadSize + params.requestedStartPosition){
                    mList.add(it)
                }
            }

            mList
        }.subscribe{ res ->
            callback.onResult(res, 0)
        }
    }
}
