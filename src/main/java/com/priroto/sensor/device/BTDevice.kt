/*
 * Connects to a Bluetooth device over an RFCOMM socket and exchanges ASCII commands and byte
 * replies with it. tryInitBSocket has to succeed before write, textData or startMeasure, since
 * those use the streams it stores. During measurement an interval polls the input stream, hands
 * each chunk to decodeMeasureData and ends when the stopped flag is set. An IOException in a read
 * or write closes the socket and the streams.
 */
package com.priroto.sensor.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.priroto.sensor.utility.MLog
import io.reactivex.Observable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.TimeUnit

// Each 50 ms we try to read data from the stream; if the device returns no data for about 2 s
// we stop and close the connection
class BTDevice(val context: Context, val device: BluetoothDevice) : BaseDevice() {
    private val uuid = "00001101-0000-1000-8000-00805F9B34FB"

    var bSocket: BluetoothSocket? = null
    var inStream: InputStream? = null
    var outStream: OutputStream? = null

    private val readValuesSize = 512

    /**
     * waitInStreamResponse sleeps readTimeout between checks and throws on the 40th empty check.
     * So 39 sleeps, which is 1950 ms, pass before it fails.
     */
    private val readTimeout = 50L
    private val maxReadTimeoutCount = 40

    fun tryInitBSocket(): Boolean {
        // A new socket is created on every call. If connect fails, close clears it and false is
        // returned.
        bSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(uuid))
        try {
            if (!bSocket?.isConnected!!) {
                bSocket?.connect()
            }
        } catch (error: IOException) {
            Log.d(ContentValues.TAG, "Connecting.... BT device exception: $error")
            close()
            return false
        }

        try {
            Log.d(ContentValues.TAG, "Connected")

            inStream = bSocket?.inputStream
            outStream = bSocket?.outputStream
            return true
        } catch (error: IOException) {
            Log.d(ContentValues.TAG, "Connect BT device $mSerialNumber exception: $error")
            close()
        }

        return false
    }

    override fun postInit() {}

    override fun startMeasure(): Observable<ChannelData> {
        write(Command.startMeasure)
        // The flag is cleared only after the start command is sent; takeWhile checks it on each
        // tick, so setting it ends polling.
        stopped.set(false)

        val subject = Observable.interval(readTimeout, TimeUnit.MILLISECONDS).takeWhile {
            !stopped.get()
        }.concatMap {
            try {
                waitInStreamResponse()
                val jBuffer = ByteArray(readValuesSize)
                // At most 512 bytes are taken per tick, and only the bytes actually read are
                // passed on.
                val readSize = inStream?.read(jBuffer)!!

                val finalBuffer = jBuffer.copyOfRange(0, readSize)

                // Decoded here, in read order, before the next tick; the decode buffer is shared.
                decodeMeasureData(finalBuffer).subscribe()
            } catch (error: IOException) {
                // An I/O failure, including the no-reply timeout, stops polling and closes the
                // connection; other errors are only logged and polling continues.
                stopped.set(true)
                close()
                MLog.e(error)
            } catch (error: Exception) {
                MLog.e(error)
            }

            // Emitted values carry no data, because decoding happens as a side effect inside the
            // tick.
            Observable.just("")
        }

        measureObservable = baseMeasure(subject)
        return measureObservable
    }

    override fun write(command: String): Boolean {
        try {
            // Commands go out as US-ASCII bytes.
            val jBuffer = command.toByteArray(Charsets.US_ASCII)
            outStream?.write(jBuffer)

            return true
        } catch (e: IOException) {
            Log.d(ContentValues.TAG, "Write bt sensor: ${e.message}")
            close()
        }

        return false
    }

    override fun textData(responseSize: Int): Observable<String> {
        try {
            waitInStreamResponse()

            var response = ""
            var readEnd = false

            val jBuffer = ByteArray(readValuesSize)
            while (!readEnd) {
                val readSize = inStream?.read(jBuffer)!!
                readEnd = true

                // Keeps only byte values -128 to -1 and 2 to 127, which drops 0 and 1 before
                // decoding as windows-1251.
                val finalBuffer =
                    jBuffer.copyOfRange(0, readSize).filter { (it >= -128 && it < 0) || (it >= 2 && it < 128) }.toByteArray()

                response += String(finalBuffer, 0, finalBuffer.size, Charset.forName("windows-1251"))

                // Reads again until the filtered text reaches responseSize characters; for
                // example, with 39, a first chunk of 20 characters leads to another read.
                if (response.length < responseSize) {
                    Log.d(ContentValues.TAG, "Receive empty bytes. Continue reading...")
                    readEnd = false
                }
            }
            return Observable.just(response)
        } catch (e: IOException) {
            close()
        } catch (error: Exception) {
            MLog.e(error)
        }

        // On failure an empty string is emitted rather than an error, so callers get empty text
        // instead of onError.
        return Observable.just("")
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun waitInStreamResponse() {
        var timeout = 0
        // With a null inStream the safe call gives null, which is not 0, so there is no wait.
        while (inStream?.available() == 0) {
            timeout++

            if (timeout == maxReadTimeoutCount) {
                throw IOException("BT device $mSerialNumber does not respond")
            }

            Thread.sleep(readTimeout)
        }
    }

    override fun close() {
        // The socket and streams are nulled so that tryInitBSocket can build them again; if one
        // close throws, the fields after it keep their old values.
        super.close()

        try {
            bSocket?.close()
            inStream?.close()
            outStream?.close()

            bSocket = null
            inStream = null
            outStream = null

            Log.d(ContentValues.TAG, "Success close bt connection $mSerialNumber")
        } catch (error: IOException) {
            Log.d(ContentValues.TAG, "Close $mSerialNumber connection exception: $error")
        }
    }

}
