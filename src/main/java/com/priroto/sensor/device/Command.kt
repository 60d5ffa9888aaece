/*
 * Builds the newline-terminated ASCII text commands for a sensor device, as fixed strings and
 * small builder functions on the companion object. Settings and queries take the form "C <n>
 * <KEY>=<value>", where n is the character count of the KEY=value part, and queries use "?" as the
 * value. Each string goes through a US-ASCII encode and decode.
 */
package com.priroto.sensor.device

class Command
{
    companion object
    {
        // The count 9 is "VOLTAGE=" plus the single character, so '5' gives "C 9 VOLTAGE=5\n".
        fun SetVoltage(voltage: Char): String
        {
            val cmd = "C 9 VOLTAGE=$voltage\n"
            return String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        }

        // The fixed count 7 is "RANGE=" plus one character, so it matches the payload only for
        // single-character values such as 0 to 9: 3 gives "C 7 RANGE=3\n".
        fun SetRange(range: Int): String
        {
            val cmd = "C 7 RANGE=$range\n"
            return String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        }

        // The same one-character rule holds here and in the next two builders: 11, 12 and 13 are
        // the key lengths plus one.
        fun SetRangeACC(range: Int): String
        {
            val cmd = "C 11 ACC_RANGE=$range\n"
            return String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        }

        fun SetRangeGYRO(range: Int): String
        {
            val cmd = "C 12 GYRO_RANGE=$range\n"
            return String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        }

        fun SrcChannelOn(channelNumber: Int): String
        {
            val cmd = "C 13 SRC_CHANNEL=$channelNumber\n"
            return String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        }

        // Unlike the builders above, this one counts the payload at run time: 50 gives "FREQ=50",
        // 7 characters, so "C 7 FREQ=50\n".
        fun setFreq(freq:Int):String
        {
            var cmd = "FREQ=$freq"
            val sybmCount = cmd.length
            cmd = "C $sybmCount $cmd\n"
            cmd = String(cmd.toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
            return  cmd
        }

        // The query counts below are precomputed payload lengths, such as 7 for "UNITS=?" and 15
        // for "ACC_MAX_VALUE=?".
        val info = String("I\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val units = String("C 7 UNITS=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val caption = String("C 9 CAPTION=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val FREQ = String("C 6 FREQ=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val maxValue = String("C 11 MAX_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val minValue = String("C 11 MIN_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        //данные о адксе
        val accMaxValue = String("C 15 ACC_MAX_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val accMinValue = String("C 15 ACC_MIN_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        //данные о гирометре
        val gyroMaxValue = String("C 16 GYRO_MAX_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val gyroMinValue = String("C 16 GYRO_MIN_VALUE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        //Пределы частот
        val minFreq = String("C 10 MIN_FREQ=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val maxFreq = String("C 10 MAX_FREQ=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)

        val name = String("C 9 HW_NAME=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val GetRange = String("C 7 RANGE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val getVoltage = String("C 9 VOLTAGE=?\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)

        // These one-letter commands carry no count field, like info above.
        val startMeasure = String("S\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)
        val stopMeasure = String("T\n".toByteArray(Charsets.US_ASCII), Charsets.US_ASCII)

        const val RESPONSE_SIZE = 39
        const val VOLTAGE_RESPONSE_SIZE = 1
    }
}
