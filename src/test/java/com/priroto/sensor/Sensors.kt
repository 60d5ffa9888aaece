package com.priroto.sensor

import standin.LabSensor
import standin.LabSensor.Channel

/** Sensor stand-ins as the tests and the start use them. */
object Sensors {
    fun voltage(vararg readings: Float) = LabSensor("Вольтметр", 1000, 1000000, 10000,
        Channel("B416", "U", "В", arrayOf(floatArrayOf(-15f, 15f), floatArrayOf(-10f, 10f),
            floatArrayOf(-5f, 5f), floatArrayOf(-2f, 2f)), readings))

    /**
     * The same readings are spread six times into the Channel vararg, so this channel carries six
     * reading arrays. SensorsTest expects six lines from it, ax to az and wx to wz, the w ones
     * using the gyroRanges.
     */
    fun accelerometer(vararg readings: Float) = LabSensor("Акселерометр", 1000, 1000000, 10000,
        Channel("A116", "a", "м/с^2", arrayOf(floatArrayOf(-19.6f, 19.6f), floatArrayOf(-39.2f, 39.2f)),
            *Array(6) { readings }).gyroRanges(arrayOf(floatArrayOf(-2.18f, 2.18f), floatArrayOf(-4.36f, 4.36f))))

    fun thermometer(vararg readings: Float) = LabSensor("Термометр", 1000, 1000000, 10000,
        Channel("T100", "t", "°C", arrayOf(floatArrayOf(0f, 100f)), readings))
}
