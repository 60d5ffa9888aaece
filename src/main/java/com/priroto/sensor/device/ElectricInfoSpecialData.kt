/*
 * Reuses VoltageSettingSpecialData unchanged for one device and channel pair.
 */
package com.priroto.sensor.device

class ElectricInfoSpecialData (private val device: BaseDevice, private val chInfo: ChannelInfo) :
    VoltageSettingSpecialData(device, chInfo)
