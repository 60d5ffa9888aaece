package com.priroto.sensor.ui.chart

// One recorded sample of a channel: time and raw value
data class DataPoint(val x: Float, val y: Float)
