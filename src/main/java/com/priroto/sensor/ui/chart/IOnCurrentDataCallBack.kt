/*
 * Declares an empty callback interface with no methods to implement.
 */
package com.priroto.sensor.ui.chart

interface IOnCurrentDataCallBack
