/*
 * Keeps the channel's voltage mode in step with the device by sending a command and waiting for
 * the reply. A read sends the get-voltage command and waits for VOLTAGE_RESPONSE_SIZE characters.
 * A set sends the new mode and stores it only after a reply arrives.
 */
package com.priroto.sensor.device

import io.reactivex.Observable

open class VoltageSettingSpecialData(private val device: BaseDevice, private val chInfo: ChannelInfo): ChannelInfoSpecialData(device, chInfo) {
    var voltage: Char = ChannelInfo.DC

    override fun getSpecialData(): Observable<List<ChannelInfo>> {
        return super.getSpecialData()
            .concatMap {
                device.write(Command.getVoltage)
                device.textData(Command.VOLTAGE_RESPONSE_SIZE)
            }
            .concatMap {
                val filterVoltage = BaseDevice.formattedVal(it)

                // The first character of the formatted reply is used. An empty reply throws
                // NoSuchElementException, which reaches the subscriber as an error.
                voltage           = filterVoltage.toCharArray().first()

                Observable.just(mutableListOf(chInfo))
            }
    }

    override fun setSpecialData(data: Any): Observable<String> {
        val newVoltage = (data as Char)
        device.write(Command.SetVoltage(newVoltage))

        return device.textData()
            .concatMap {
                voltage = newVoltage
                Observable.just("")
            }
    }
}
