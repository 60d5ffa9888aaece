/*
 * Passes SharedMsg values between screens through one LiveData that observers watch.
 */
package com.priroto.sensor.utility

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {
    val selected = MutableLiveData<SharedMsg>()

    fun select(msg: SharedMsg){
        // LiveData's value setter must be called on the main thread.
        selected.value = msg
    }

}
