/*
 * Drives a sensor device over a text command channel: subclasses supply write and textData, and
 * this class chains command and reply exchanges and decodes measurement bytes. deviceInfo sends
 * the info query, then the min, max and current frequency queries, each waiting for the previous
 * reply through concatMap, then selects every channel to read its name and fill channelInfoMap.
 * While measuring, decodeMeasureData turns raw bytes into hex-digit text and queues each finished
 * value, and baseMeasure drains that queue into ChannelData whose ids use the same form as the
 * channelInfoMap keys. stopMeasure empties the queue and the partial value so the next run starts
 * clean.
 */
package com.priroto.sensor.device

import android.content.ContentValues.TAG
import android.util.Log
import com.priroto.sensor.utility.MLog
import com.priroto.sensor.utility.SensorInfoUtil
import io.reactivex.Observable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseDevice {
    var sensName = ""
    var mSerialNumber = ""
    var UID = "-1"
    /**
     * Default only; deviceInfo overwrites it with the digits-stripped sixth field of the info
     * reply.
     */
    protected var measureBaudRate = 115200
    /**
     * Starts false; once true, stopMeasure returns early, so repeated calls send the stop command
     * only once.
     */
    protected var stopped = AtomicBoolean()

    //measure
    protected var channelCount = 0
    protected lateinit var measureObservable: Observable<ChannelData>
    /**
     * With capacity 1000, put in decodeMeasureData blocks once 1000 values are waiting, until
     * baseMeasure drains some.
     */
    protected var blockingQueue: BlockingQueue<String> = LinkedBlockingQueue(1000)
    /**
     * Keyed by chUID, the channel number followed by the serial number, e.g. "1" + "A7" gives
     * "1A7", which matches the ids baseMeasure builds; deviceInfo never clears it.
     */
    var channelInfoMap: MutableMap<String, ChannelInfo> = mutableMapOf()
    /**
     * Holds the value still being assembled, so a value split across two byte buffers passed to
     * decodeMeasureData is joined.
     */
    protected var decodeTotal = StringBuffer("")

    abstract fun write(command: String): Boolean
    abstract fun textData(responseSize: Int = 0): Observable<String>
    @Throws(InterruptedException::class)
    abstract fun startMeasure(): Observable<ChannelData>
    open fun stopMeasure() {
        try {
            if (stopped.get()) return
            write(Command.stopMeasure)
            // The flag is set only after write returns without throwing; if write throws, the
            // exception is logged, stopped stays false and a later call sends the command again.
            stopped.set(true)
            blockingQueue.clear()
            decodeTotal = StringBuffer("")
        } catch (e: Exception) {
            Log.d(TAG, "stopMeasure exception: ${e.message}")
        }
    }

    protected fun baseMeasure(obs: Observable<String>): Observable<ChannelData> {
        // Each item from obs only triggers a drain of the queue; its own text is ignored.
        return obs
            .concatMap {
                // Drain all decoded values queued so far into one space-separated string
                val str = StringBuffer("")
                // Size is checked before every take, so the loop ends as soon as the queue is seen
                // empty.
                while (blockingQueue.size > 0)
                    str.append(blockingQueue.take() + " ")
                return@concatMap Observable.just(str.toString())
            }
            .flatMapIterable { dataBuffer ->
                return@flatMapIterable dataBuffer.split(" ")
            }
            .filter { s -> s.trim() != "" }
            .map { valS ->
                try {
                    // Example: "d123.45" gives channel "1" through hexToDec and value 23.45, with
                    // id "1" plus mSerialNumber.
                    if (valS.substring(0, 1) == "d") {
                        val channelNumberStr = valS.substring(1, 2)
                        val channelNumberDec = SensorInfoUtil.hexToDec(channelNumberStr)
                        try {
                            val valStr = valS.substring(2, valS.length)
                            return@map ChannelData(channelNumberDec.toString() + mSerialNumber, valStr.toFloat())
                        } catch (e: Exception) {
                            Log.d("TAG", "Error measure $channelNumberDec val: $valS")
                            return@map ChannelData(channelNumberDec.toString() + mSerialNumber, 0f)
                        }
                    } else {
                        Log.d("TAG", "First char != d !!! val: $valS")
                        // A value without the 'd' prefix, such as "0.5" built when 'b' arrives on
                        // an empty buffer, is assigned to channel 0.
                        return@map ChannelData("0" + mSerialNumber, valS.toFloat())
                    }
                }
                catch (e:Exception){
                    // Any other failure, e.g. a lone "d" with no channel digit, yields an empty id
                    // and 0.
                    return@map ChannelData("", 0.0f)
                }
            }
    }

    /**
     * The info reply is split on commas: field 0 gives the name, field 3 the channel count and
     * field 5 the baud rate; each later step writes the next query and waits for its reply.
     */
    val deviceInfo: Observable<MutableMap<String, ChannelInfo>> get() {
        val channelInfo = ChannelInfo(serialNumber = UID)
        write(Command.info)
        return textData(Command.RESPONSE_SIZE)
            .doOnNext { il -> Log.d(TAG, "info = $il") }
            .concatMap { info ->
                try {
                    val arrInfo = info.split(",")
                    if (arrInfo.isEmpty()) {
                        return@concatMap Observable.just("")
                    }
                    sensName = SensorInfoUtil.stringDigitRegex.replace(arrInfo[0], "")
                    measureBaudRate = SensorInfoUtil.digitRegex.replace(arrInfo[5], "").toInt()
                    channelCount = SensorInfoUtil.digitRegex.replace(arrInfo[3], "").toInt()
                    channelInfo.serialNumber = mSerialNumber
                    channelInfo.setSensorName(sensName)
                } catch (e: Exception) {
                    MLog.e(e)
                    // Emitting "" keeps the chain going: getVal("") returns 0, so minFreq becomes
                    // 0 and the max and current frequency queries are still sent.
                    return@concatMap Observable.just<String>("")
                }
                write(Command.minFreq)
                return@concatMap textData(Command.RESPONSE_SIZE)
            }
            .concatMap { minFreq ->
                channelInfo.minFreq = getVal(minFreq).toInt()
                write(Command.maxFreq)
                return@concatMap textData(Command.RESPONSE_SIZE)
            }
            .concatMap { maxFreq ->
                channelInfo.maxFreq = getVal(maxFreq).toInt()
                write(Command.FREQ)
                return@concatMap textData(Command.RESPONSE_SIZE)
            }
            .concatMap { freq ->
                if (freq.isEmpty()) {
                    return@concatMap Observable.just(channelInfoMap)
                }
                try {
                    channelInfo.setFreq(getVal(freq).toInt())
                } catch (e: java.lang.Exception) {
                    MLog.e(e,"freq error ")
                    return@concatMap Observable.just(channelInfoMap)
                }
                return@concatMap getAllChannelsInfo(channelInfo)
            }
    }

    private fun getAllChannelsInfo(inChInfo: ChannelInfo): Observable<MutableMap<String, ChannelInfo>> {
        // Channels 0 to channelCount - 1 are handled strictly one after another, because each one
        // needs its own select-and-ask exchange.
        val chs = (0 until this.channelCount).toList()
        return Observable.fromIterable(chs)
            .concatMap {
                this.getSubChannelsInfo(inChInfo, it)
            }
            .concatMap { chs2 ->
                chs2.forEach { ch ->
                    ch.channelNumber = if (channelInfoMap.isEmpty()) 0 else (channelInfoMap.values.maxOf { ci -> ci.channelNumber } + 1)
                    ch.chUID = ch.channelNumber.toString() + ch.serialNumber
                    channelInfoMap[ch.chUID] = ch
                }
                Observable.just(chs2)
            }
            .flatMapIterable { chs2 -> chs2 }
            .toMap({ chInfo -> chInfo.chUID }, { chInfo -> chInfo })
            .toObservable()
    }

    private fun getSubChannelsInfo(inChInfo: ChannelInfo, channelNumber: Int): Observable<List<ChannelInfo>> {
        // Each channel gets its own copy of the shared frequency and serial data, so setting its
        // name does not touch the other channels.
        val chInfo: ChannelInfo = inChInfo.copy()
        write(Command.SrcChannelOn(channelNumber))
        // The reply to the channel-select command is awaited and discarded before the name is
        // requested.
        return textData()
            .concatMap {
                write(Command.name)
                return@concatMap textData(Command.RESPONSE_SIZE)
            }
            .concatMap { name ->
                chInfo.setChannelName(formattedVal(name))
                ChannelInfo.getChannelsBySpecialData(chInfo, this)
            }
    }

    @Synchronized
    protected fun decodeMeasureData(jBuffer: ByteArray): Observable<Unit> {
        return Observable.just("")
            .map {
                val str = StringBuffer()
                // Bytes 0 to 15 are padded to two digits; negative bytes print as eight digits
                // whose sign-extension 'f's are ignored below.
                for (b in jBuffer) if (b in 0..15) str.append("0").also { str.append(Integer.toHexString(b.toInt()).lowercase()) }
                else str.append(Integer.toHexString(b.toInt()).lowercase())

                // Hex digits encode the stream: digits are values, 'd' starts a channel, 'a' is minus
                // (or a channel number right after 'd'), 'b' is the decimal point, 'c' ends a value
                val convertChars = str.toString().toCharArray()
                for (symbol in convertChars) {
                    when (symbol) {
                        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> decodeTotal.append(symbol)
                        'd' -> {
                            decodeTotal = StringBuffer("")
                            decodeTotal.append(symbol)
                            continue
                        }
                        'a' -> {
                            // An 'a' right after 'd' is the channel digit; otherwise, including on
                            // an empty buffer, it becomes a minus sign.
                            if (tryFindChannelNumberInDecode(symbol)) continue
                            decodeTotal.append("-")
                        }
                        'b' -> {
                            // A point with nothing before it becomes "0.".
                            if (decodeTotal.isEmpty()) decodeTotal = StringBuffer("0")
                            decodeTotal.append(".")
                        }
                        'f' -> {  }
                        'c' -> {
                            try {
                                // put blocks while the queue is full; if it throws, the value is
                                // dropped, and the finally block still resets the buffer.
                                blockingQueue.put(decodeTotal.toString())
                            }catch (e: Exception){
                            }finally {
                                decodeTotal = StringBuffer("")
                            }
                        }
                        else -> Log.d(TAG, "decodeMeasureData error ")
                    }
                }
            }
    }

    private fun tryFindChannelNumberInDecode(symbol: Char): Boolean {
        return try {
            // On an empty buffer last() throws, and the catch turns that into false.
            if (this.decodeTotal.last() == 'd') {
                this.decodeTotal.append(symbol)
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }


    @Throws(InterruptedException::class)
    open fun setFreq(freq: Int): Observable<String> {
        // The caller's thread is blocked for 300 ms between setting the frequency and querying it;
        // the returned reply answers the FREQ query.
        write(Command.setFreq(freq))
        Thread.sleep(300)
        write(Command.FREQ)

        return textData()
    }

    /**
     * A range of -1 or less, or an acdc other than AC or DC, skips that step; the min/max range is
     * always re-read, and the chain finally emits "".
     */
    open fun setChannelSettings(channel: ChannelInfo, range: Int, acdc: Char): Observable<String> {
        write(Command.SrcChannelOn(channel.channelNumber))
        return textData()
            .concatMap {
                if (range > -1) {
                    return@concatMap channel.specialData?.setRange(range)
                }
                return@concatMap Observable.just("")
            }
            .concatMap {
                if (acdc == ChannelInfo.AC || acdc == ChannelInfo.DC) {
                    return@concatMap channel.specialData?.setSpecialData(acdc)
                }
                return@concatMap Observable.just("")
            }
            .concatMap {
                return@concatMap channel.specialData?.getMinMaxRange()
            }
            .doOnNext { Log.d("TAG", "Set new settings ${channel.getChannelName()}") }
            .concatMap { Observable.just("") }
    }

    abstract fun postInit()
    open fun close() {}

    companion object {

        /**
         * Removes whatever digitRegex matches, then parses what is left; parse failures give 0.
         */
        fun getVal(valS: String): Float {
            return try {
                SensorInfoUtil.digitRegex.replace(valS, "").toFloat()
            } catch (e: Exception) {
                Log.d("TAG", "getVal exception: $e")
                0f
            }
        }

        /**
         * Removes stringDigitRegex matches; returns "" if that throws.
         */
        fun formattedVal(valS: String): String {
            var valServ = ""
            try {
                valServ = SensorInfoUtil.stringDigitRegex.replace(valS, "")
            } catch (e: Exception) {
                Log.d("TAG", "formattedVal exception: $e")
            }
            return valServ
        }
    }

    fun getAccChannels(): MutableList<ChannelInfo> {
        return channelInfoMap.values.filter { ch -> ch.specialData is AccInfoSpecialData  }.toMutableList()
    }

    fun getGyroChannels(): MutableList<ChannelInfo> {
        return channelInfoMap.values.filter { ch -> ch.specialData is GyroInfoSpecialData  }.toMutableList()
    }

    override fun equals(other: Any?): Boolean {
        if(other == null) return false
        if(this === other) return true
        // Devices are equal only if they have the same runtime class and the same serial number.
        if(this::class.java.name != other::class.java.name) return false
        return this.mSerialNumber == (other as BaseDevice).mSerialNumber
    }


    override fun hashCode(): Int {
        // Consistent with equals; changing mSerialNumber while the device is stored in a
        // hash-based collection leaves it under its old hash.
        return mSerialNumber.hashCode()
    }
}
