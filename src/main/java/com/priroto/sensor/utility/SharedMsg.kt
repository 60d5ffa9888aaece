/*
 * A message tagged with a state and carrying a value of any type.
 */
package com.priroto.sensor.utility

data class SharedMsg(val stateName: MsgState, val value: Any)
