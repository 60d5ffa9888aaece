/*
 * Fills a ChannelInfo by asking the device, in sequence, for its caption, units, minimum and
 * maximum, then emits the channel as a one-element list. Subclasses can adjust setUp or override
 * these steps.
 */
package com.priroto.sensor.device

import com.priroto.sensor.device.BaseDevice.Companion.formattedVal
import com.priroto.sensor.device.BaseDevice.Companion.getVal
import io.reactivex.Observable

open class ChannelInfoSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo) {
    protected open fun setUp() {
        this.chInfo.setLogScaleChart(false)
    }

    // Reads min and max of the channel, then recalculates the chart offsets
    open fun getMinMaxRange(vararg channels: ChannelInfo): Observable<String> = device
        .write(Command.minValue)
        .run { device.textData(Command.RESPONSE_SIZE) }
        .concatMap {
            chInfo.min = getVal(it)
            device
                .write(Command.maxValue)
                .run { device.textData(Command.RESPONSE_SIZE) }
        }
        .concatMap {
            chInfo.max = getVal(it)
            chInfo.calculateOffsets()
            Observable.just("")
        }

    /**
     * setUp runs when getSpecialData is called, not when its result is subscribed, because run
     * discards setUp's Unit result.
     */
    open fun getSpecialData(): Observable<List<ChannelInfo>> = setUp()
        .run { device.write(Command.caption) }
        .run { device.textData(Command.RESPONSE_SIZE) }
        .concatMap {
            chInfo.caption = formattedVal(it)
            device.write(Command.units).run { device.textData(Command.RESPONSE_SIZE) }
        }
        .concatMap {
            chInfo.units = formattedVal(it)
            // Links the channel back to this handler, so code that holds only the channel can
            // reach it.
            chInfo.specialData = this@ChannelInfoSpecialData
            getMinMaxRange(chInfo)
        }
        .concatMap { Observable.just(mutableListOf(chInfo)) }

    open fun setSpecialData(data: Any): Observable<String> = Observable.just("")

    open fun setRange(range: Int): Observable<String> = device
        .write(Command.SetRange(range))
        .run { device.textData() }
}
