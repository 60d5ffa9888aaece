/*
 * Lets a listener receive the ChannelInfo passed with a sensor click.
 */
package com.priroto.sensor.ui.sensorsettings

import com.priroto.sensor.device.ChannelInfo

interface IOnClickSensorSetting {
    fun sensorClick(channelInfo: ChannelInfo)
}
