/*
 * Selects which entry setMarkerPos updates; SETNULLPOS updates neither.
 */
package com.priroto.sensor.ui.chart

enum class MarkerMode {
    SETSTARTPOS,
    SETENDPOS,
    SETNULLPOS
}
