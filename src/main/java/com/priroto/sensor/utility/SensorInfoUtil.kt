/*
 * Helpers for sensor values: regexes for characters to strip, hex parsing, and the frequencies a
 * channel offers, filtered from a fixed ladder and formatted as text.
 */
package com.priroto.sensor.utility

import com.priroto.sensor.device.ChannelInfo
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.text.Regex

class SensorInfoUtil {
    companion object{

        /**
         * Each pattern matches characters outside its set, so replacing matches with "" keeps only
         * the listed ones.
         */
        val stringDigitRegex = Regex("[^A-Za-zА-Яа-я0-9\\-,.°]")
        val digitRegex = Regex("[^0-9\\-,.]")
        val intDigitRegex = Regex("[^0-9]")
        var maxX = 10f
        /**
         * Parses base 16; any non-hex character throws NumberFormatException.
         */
        fun hexToDec(s: String): Int{return s.toInt(16)}

        val freqArr = listOf<Float>(0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f, 1000f, 2000f, 5000f)

        fun getFreqList(channelInfo: ChannelInfo) : List<Float>{
            // Limits are divided by 1000 to match freqArr: minFreq 1000 and maxFreq 100000 give 1
            // to 100, so 1, 2, 5, 10, 20, 50 and 100.
            var minFreq = channelInfo.minFreq / 1000
            var maxFreq =  channelInfo.maxFreq / 1000
            var freqList = arrayListOf<Float>()
            for(i in 0 until freqArr.size){
                if(freqArr[i] >= minFreq && freqArr[i] <= maxFreq)
                    freqList.add(freqArr[i])
            }
            return freqList
        }

        fun getStrFreqList(channelInfo: ChannelInfo) : List<String>{
            val freqList = getFreqList(channelInfo)
            val strList = arrayListOf<String>()
            for(i in 0 until freqList.size){
                // At most one decimal, always with a point: 0.5 gives "0.5", 1000 gives "1000".
                val decMf = DecimalFormat("#.#", DecimalFormatSymbols(Locale.ROOT))
                val str = decMf.format(freqList[i])
                strList.add(str)
            }
            return strList
        }

    }

}
