/*
 * Holds one grid cell's text with its list position as id; equality compares the id only and
 * ignores the data.
 */
package com.priroto.sensor.ui.griddata

class MeasureData(
    var id: Int, var data: String
){
    override fun equals(other: Any?): Boolean {
        if(other === this){
            return true
        }
        return if(other == null || other.javaClass != this.javaClass){
            false
        } else
            (other as MeasureData).id == this.id

    }
}
