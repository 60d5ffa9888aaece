/*
 * Two states, MEASUREMODE and STOPMODE, with no fields or methods.
 */
package com.priroto.sensor.ui.chart

enum class Mode {
    MEASUREMODE,
    STOPMODE
}
