/*
 * Handles a USB HID sensor through interrupt endpoints on interface 0: it reads sensor reports and
 * sends commands. postInit must run first, because it finds the endpoints, opens and claims the
 * device, and fixes the report sizes that every later transfer uses. textData reads reports and
 * keeps their text until it has a reply of the required length. startMeasure sends the start
 * command, then polls one report every 10 ms until the shared stopped flag is set, and passes each
 * report's payload to decodeMeasureData. write sends each command in a single output report.
 */
package com.priroto.sensor.device

import android.content.ContentValues.TAG
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import com.priroto.sensor.utility.MLog
import io.reactivex.Observable
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class HidDevice(val manager: UsbManager, val device: UsbDevice, serialNumber: String): BaseDevice(){
    /**
     * These are the first interrupt IN and the first interrupt OUT endpoints that postInit finds.
     * Each one stays null if no such endpoint exists.
     */
    var m_hIn: UsbEndpoint? = null
    var m_hOut: UsbEndpoint? = null

    /**
     * Each size is that endpoint's max packet size, or 0 if the endpoint is missing. Reading one
     * before postInit throws IllegalStateException, because of the notNull delegate.
     */
    var m_nInReportSize: Int by Delegates.notNull()
    var m_nOutReportSize: Int by Delegates.notNull()

    lateinit var m_hUsbInterface: UsbInterface
    var m_hUsbConnection: UsbDeviceConnection? = null

    init {
        mSerialNumber = serialNumber
    }

    override fun postInit() {
        m_hUsbInterface = device.getInterface(0)

        // Endpoints are scanned in order, and the scan stops as soon as both directions are found.
        for (m in 0 until m_hUsbInterface.endpointCount){
            val hEndpoint = m_hUsbInterface.getEndpoint(m)
            if (hEndpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if ( (m_hIn == null) && (hEndpoint.direction == UsbConstants.USB_DIR_IN) ) {
                    m_hIn = hEndpoint
                } else if ((m_hOut == null) && (hEndpoint.direction == UsbConstants.USB_DIR_OUT)) {
                    m_hOut = hEndpoint
                }
            }
            if ((m_hIn != null) && (m_hOut != null))
                break
        }

        m_hUsbConnection = manager.openDevice(device)
        if (m_hUsbConnection == null)
            throw Exception("Unable_To_Open_Device")

        // With force set to true, Android may disconnect a kernel driver that holds the interface.
        if (!m_hUsbConnection!!.claimInterface(m_hUsbInterface, true))
            throw Exception("Unable_To_Claim_Interface")

        m_nInReportSize         = m_hIn?.maxPacketSize?: 0
        m_nOutReportSize        = m_hOut?.maxPacketSize?: 0
    }

    override fun textData(responseSize: Int): Observable<String> {
        return Observable.just("")
            .map {
                var strBuffer = ""
                var readEnd   = false
                val jBuffer   = ByteArray(m_nInReportSize)
                while (!readEnd) {
                    try {
                        // Each call reads one input report with a 100 ms timeout. A null
                        // connection gives null, which fails the length check below and ends the
                        // read.
                        val nTransferred = m_hUsbConnection?.bulkTransfer(m_hIn, jBuffer, m_nInReportSize, 100)
                        when {
                            nTransferred == -1               -> {
                                MLog.e(Exception("Invalid_Transferred nTransferred = $nTransferred Break textData!!!"))
                                break
                            }
                            nTransferred != m_nInReportSize  -> {
                                MLog.e(Exception("Invalid_Transferred nTransferred = $nTransferred Break textData!!!"))
                                break
                            }
                            else                             -> {
                                readEnd = true
                                // Skips the report id and length bytes, then drops 0x00 and 0x01
                                // bytes so report padding adds no characters. The remaining bytes
                                // are decoded as windows-1251.
                                strBuffer += String(jBuffer.drop(2).filter { it.toInt() in 2..127 || it.toInt() in -128..-1 }.toByteArray(), 0, jBuffer.drop(2).filter { it.toInt() in 2..127 || it.toInt() in -128..-1 }.size, charset("windows-1251"))
                                // Reading goes on until enough characters have built up. For
                                // example, with responseSize 10 and 4 characters from the first
                                // report, another report is read and its text is added.
                                if (strBuffer.length < responseSize) {
                                    Log.d(TAG, "Receive empty bytes. Continue reading...")
                                    readEnd = false
                                }
                            }
                        }
                    }
                    catch (error: Exception){
                        // An exception leaves readEnd unchanged, so the loop tries the transfer
                        // again.
                        MLog.e(error)
                    }
                }
                strBuffer
            }
    }

    override fun startMeasure(): Observable<ChannelData> {
        write(Command.startMeasure)

        stopped.set(false)
        val observable = Observable.interval(10, TimeUnit.MILLISECONDS)
            .takeWhile { !stopped.get() }
            .concatMap {
                val jBuffer       = ByteArray(m_nInReportSize)
                val nTransferred  = m_hUsbConnection?.bulkTransfer(m_hIn, jBuffer, m_nInReportSize, 100)

                if (nTransferred == -1)
                    return@concatMap Observable.just("")

                if (nTransferred != m_nInReportSize)
                    MLog.e(Exception("Invalid_Format nTransferred = $nTransferred"))

                // These header checks only log a problem; the report is still parsed.
                if (jBuffer[0] != 0x01.toByte())
                    MLog.e(Exception("Invalid_Report_Id = ${jBuffer[0].toInt()}"))

                // Byte 1 holds the payload length. Because it is a signed byte, values above 127
                // become negative, and the tick is skipped like an empty report.
                val nBufferCount  = jBuffer[1].toInt()

                if (nBufferCount <= 0)
                    return@concatMap Observable.just("")

                if (nBufferCount + 2 > m_nInReportSize)
                    MLog.e(Exception("Invalid_Format nTransferred = $nBufferCount"))

                // For example, the report 01 03 a b c gives the payload a b c.
                val vResponse = ByteArray(nBufferCount)

                for (i in 0 until nBufferCount)
                    vResponse[i] = jBuffer[i + 2]

                // Decoded here, in read order, before the next tick; the decode buffer is shared.
                decodeMeasureData(vResponse)
                    .subscribe(){}

                return@concatMap Observable.just("")
            }

        measureObservable = baseMeasure(observable)
        return measureObservable
    }


    override fun write(command: String): Boolean {
        try {
            // The output report is byte 0x02 followed by the ASCII command bytes. A command of
            // m_nOutReportSize bytes or more overruns the buffer; the exception is caught and
            // logged, and write returns false.
            val jBuffer   = ByteArray(m_nOutReportSize)
            val tempBuffer = command.toByteArray(charset("US-ASCII"))

            jBuffer[0] = 0x02
            for (m in tempBuffer.indices)
                jBuffer[m + 1] = tempBuffer[m]

            // The result is true only when the whole report was sent; a null or short transfer
            // gives false.
            val nTransferred = m_hUsbConnection?.bulkTransfer(m_hOut, jBuffer, m_nOutReportSize, 100)
            when {
                nTransferred == -1                       -> {
                    return false
                }
                nTransferred == m_nOutReportSize            -> {
                    return true
                }
            }
        }
        catch (e: Exception){
            Log.d(TAG, "write hid: ${e.message}")
        }
        return false
    }

    override fun close() {
        // The USB connection is released before the base class does its cleanup.
        m_hUsbConnection?.close()
        super.close()
    }

}
