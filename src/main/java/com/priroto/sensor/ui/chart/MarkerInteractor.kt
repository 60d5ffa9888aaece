/*
 * Holds a start and an end chart entry. setStartMarker and setEndMarker choose which of the two
 * the next setMarkerPos call overwrites, starting with the start entry. startInit and resetMarkers
 * both clear the two entries without changing the mode.
 */
package com.priroto.sensor.ui.chart

import android.graphics.PointF
import com.github.mikephil.charting.data.Entry

class MarkerInteractor {

    private var markerMode = MarkerMode.SETSTARTPOS
    var endPos: Entry? = null
    var startPos: Entry? = null

    fun setStartMarker() {
        markerMode = MarkerMode.SETSTARTPOS
    }

    fun setMarkerPos(e: Entry) {
        if (markerMode == MarkerMode.SETSTARTPOS) {
            startPos = e
        }
        if (markerMode == MarkerMode.SETENDPOS) {
            endPos = e
        }
    }

    fun setEndMarker() {
        markerMode = MarkerMode.SETENDPOS
    }

    fun startInit() {
        startPos = null
        endPos = null
    }

    /**
     * The result is (0, 0) until both entries are set, and it is not reordered: a start at x=5 and
     * an end at x=2 give (5, 2).
     */
    fun getDiapazon(): PointF {
        if (startPos == null || endPos == null) {
            return PointF(0F, 0F)
        }
        return PointF(startPos!!.x, endPos!!.x)
    }

    fun resetMarkers() {
        startPos = null
        endPos = null
    }

}
