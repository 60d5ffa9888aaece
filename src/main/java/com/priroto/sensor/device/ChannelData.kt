package com.priroto.sensor.device

// Channel update unified object
data class ChannelData(var channelName: String, var value: Float)
