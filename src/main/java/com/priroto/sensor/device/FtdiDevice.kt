/*
 * Drives a USB sensor through the FTDI D2xx driver. The FT_Device handle lives in the companion
 * object, so every instance shares one handle. Construction lists the devices, which also fetches
 * the D2xxManager, then opens index 0 and sets 8-bit, no-parity serial at the command speed.
 * Commands go through write, which purges both buffers first, and textData reads one 40-byte
 * reply. startMeasure sends the start command, switches to measureBaudRate and polls 32-byte
 * reports every 50 ms until stopped is set; stopMeasure and setFreq put the port back at the 38400
 * command speed.
 */
package com.priroto.sensor.device

import android.content.ContentValues.TAG
import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import com.ftdi.j2xx.D2xxManager
import com.ftdi.j2xx.FT_Device
import com.priroto.sensor.utility.MLog
import io.reactivex.Observable
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlin.experimental.or

class FtdiDevice(val context: Context, val device: UsbDevice) : BaseDevice() {
    companion object {

        lateinit var m_hManager: D2xxManager
        var m_hDevice: FT_Device? = null

        /**
         * Also assigns m_hManager, so it must run before any openByIndex call; it returns how many
         * D2xx devices are listed.
         */
        fun  devicesCount( context: Context ) : Int   {
            m_hManager = D2xxManager.getInstance(context)
            return m_hManager.createDeviceInfoList( context)
        }
    }

    val Def_SensorCmdSpeed = 38400
    val m_nInReportSize = 32

    init {
        Log.d(TAG, "FtdiDevice start init")
        if ( devicesCount( context ) > 0  )
            if ( m_hDevice == null )
                m_hDevice = m_hManager.openByIndex( context, 0)
            else {
                m_hDevice?.clrRts()
                m_hDevice?.close()
                m_hDevice = null
                m_hDevice = m_hManager.openByIndex(context, 0)
            }
        Log.d(TAG, "FtdiDevice init before prepareDevice" )
        if ( null != m_hDevice )
            prepareDevice()
        Log.d(TAG, "FtdiDevice init after prepareDevice" )
    }

    fun prepareDevice()
            {
        try {
            m_hDevice?.clrDtr()
            m_hDevice?.setRts()
            m_hDevice?.setBitMode(0.toByte(), 0)                 // Disable bit-bang mode
            m_hDevice?.setBaudRate(Def_SensorCmdSpeed)
            m_hDevice?.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE)
            m_hDevice?.setFlowControl(D2xxManager.FT_FLOW_NONE, 11.toByte(), 13.toByte())
        }
        catch (e : Exception) {
            Log.d(TAG, "prepareDevice " + e.message )
        }
    }

    override fun stopMeasure() {
        // 0x10 sets a 16 ms latency timer; after the base stop and a 50 ms pause, the port returns
        // to the command speed.
        m_hDevice?.setLatencyTimer(0x10.toByte())
        super.stopMeasure()
        Thread.sleep(50)
        m_hDevice?.setBaudRate( Def_SensorCmdSpeed)
    }

    override fun close() {
        super.close()
        m_hDevice?.close()
    }

    override fun write( command : String ) : Boolean {
        try {
            if ( !m_hDevice!!.isOpen )  throw Exception( "FTDI Device_Not_Open" )
            m_hDevice?.setLatencyTimer(0x10.toByte())
            val jBuffer = command.toByteArray(Charsets.US_ASCII)
            // Both FIFOs are emptied first, so bytes left from an earlier exchange are not read as
            // the reply to this command.
            m_hDevice?.purge((D2xxManager.FT_PURGE_TX or D2xxManager.FT_PURGE_RX).toByte())
            m_hDevice?.write(jBuffer)
            return true
        } catch (e: Exception) {
            Log.d(TAG, "write hid: ${e.message}" )
        }
        return false
    }

    fun reOpen() {
        m_hDevice?.close()
        if ( devicesCount( context ) > 0) m_hDevice = m_hManager.openByIndex(context, 0)
    }

    override fun textData( responseSize: Int): Observable<String> {
        try {
            if (!m_hDevice!!.isOpen)
            {
                reOpen()
            }

            var jBuffer = ByteArray(40)

            // Read the data from in endpoint
            val nLength = 40
            m_hDevice!!.read(jBuffer, nLength)
            // Only bytes 0 and 1 are dropped, while negative bytes (0x80 to 0xFF) and 2 to 127 are
            // kept, so zero padding after a short reply vanishes before windows-1251 decoding.
            return Observable.just(String( jBuffer.filter { (it >= -128 && it < 0)
                    || (it >= 2 && it < 128) }.toByteArray(), Charset.forName("windows-1251") ) )
        }
        catch ( e : Exception )
        {
            Observable.just("")
        }
        return Observable.just("")
    }

    override fun postInit() {

    }

    private fun initStart() {
        m_hDevice?.setBaudRate( measureBaudRate )
    }

    @Throws(InterruptedException::class)
    override fun startMeasure(): Observable<ChannelData> {
        write( Command.startMeasure );

        Thread.sleep(50);

        initStart()
        // Cleared before the timer is built so that takeWhile lets the first tick through.
        stopped.set(false)

        var timer = Observable.interval(50, TimeUnit.MILLISECONDS)
        timer = timer.takeWhile { !stopped.get() }

        // concatMap handles one tick at a time, so reports are read and decoded in order; each
        // tick then emits an empty string.
        val measureData = timer.concatMap {
            try {
                val jBuffer = ByteArray(m_nInReportSize)
                val nLength = m_nInReportSize

                m_hDevice?.read(jBuffer, nLength)
                m_hDevice?.isOpen()

                // Decoded here, in read order, before the next tick; the decode buffer is shared.
                decodeMeasureData(jBuffer).subscribe { }
            } catch ( e : Exception ) {
            }
            Observable.just("")
        }
        measureObservable = baseMeasure(measureData)
        return measureObservable
    }

    @Throws(InterruptedException::class)
    override fun setFreq( freq : Int ) : Observable<String> {
        try {
            // Frequency commands are sent at the command speed, not at the measurement speed.
            m_hDevice?.setBaudRate( Def_SensorCmdSpeed )
        }
        catch ( e : Exception )
        {
            MLog.e(e)
        }
        return super.setFreq(freq)
    }

}
