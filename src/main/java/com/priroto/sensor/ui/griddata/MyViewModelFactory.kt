/*
 * Returns a new MyViewModel over the same list for any requested class, cast to T.
 */
package com.priroto.sensor.ui.griddata

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MyViewModelFactory(val mList: List<String>) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return MyViewModel(mList) as T
    }
}
