/*
 * Test helpers that make LabSensor objects reachable where the app looks for sensors. Each sensor
 * is registered under a key, a Bluetooth address or a USB device name, with LabSensor.plug. A
 * bonded device or a USB device is then added to Robolectric's shadow adapter or UsbManager. The
 * shadow classes look the sensor up by that same key: a paired device's RFCOMM socket streams
 * bytes to and from it, and a USB connection's bulk transfers are framed as HID reports. A sensor
 * must therefore be plugged before the app opens its device, and unplug removes it from both
 * places.
 */
package com.priroto.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import com.ftdi.j2xx.D2xxManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import standin.LabSensor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/** Plugs sensor stand-ins in where the app looks for sensors: paired Bluetooth, USB HID, USB FTDI. */
object SensorPlug {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val usbManager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Incremented for every USB device made, so each gets a distinct device name.
     */
    private var usbCount = 0

    fun bt(address: String, sensor: LabSensor): BluetoothDevice {
        LabSensor.plug(address, sensor)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // The current bonded set is read back and extended, so devices plugged earlier stay
        // paired.
        adapter.setBondedDevices(BluetoothAdapter.getDefaultAdapter().bondedDevices + device)
        return device
    }

    /**
     * HID sensors get the HID interface class, while ftdi uses the D2xx library's vendor id and
     * the vendor-specific class; the two kinds differ in these fields.
     */
    fun hid(serial: String, sensor: LabSensor, permission: Boolean = true) = usb(
        serial, sensor, permission, 0x1234, "Lab", UsbConstants.USB_CLASS_HID
    )

    fun ftdi(serial: String, sensor: LabSensor, permission: Boolean = true) = usb(
        serial, sensor, permission, D2xxManager.FTDI_VENDOR_ID, "FTDI", UsbConstants.USB_CLASS_VENDOR_SPEC
    )

    fun unplug(device: UsbDevice) {
        shadowOf(usbManager).removeUsbDevice(device)
        LabSensor.unplug(device.deviceName)
    }

    /**
     * Marks the device as permitted, for a sensor plugged with permission false.
     */
    fun grant(device: UsbDevice) = shadowOf(usbManager).addOrUpdateUsbDevice(device, true)

    private fun usb(serial: String, sensor: LabSensor, permission: Boolean, vendor: Int, maker: String, ifClass: Int): UsbDevice {
        // Names follow the bus path form, so the third device is /dev/bus/usb/001/003; the name is
        // also the LabSensor key.
        val name = "/dev/bus/usb/001/%03d".format(++usbCount)
        val usbIf = UsbInterface(0, 0, "sensor", ifClass, 0, 0)
        // One IN endpoint (0x81, direction bit set) and one OUT endpoint (0x01), both interrupt
        // type with 64-byte packets.
        usbIf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)))
        val config = UsbConfiguration(1, "sensor", 0, 50)
        config.setInterfaces(arrayOf(usbIf))
        val device = UsbDevice.Builder(name, vendor, 1, 0, 0, 0, maker, "sensor", "1.0", arrayOf(config),
            serial, false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = serial
            })
        LabSensor.plug(name, sensor)
        // permission decides whether the app starts out allowed to open the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        return device
    }
}

/** A paired device whose RFCOMM socket leads to the sensor stand-in plugged at its address. */
@Implements(BluetoothDevice::class)
class ShadowSensorBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    lateinit var realDevice: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        // The sensor is looked up when the socket is made; with nothing plugged at the address it
        // stays null, and connect then fails.
        Shadow.extract<ShadowSensorSocket>(socket).sensor = LabSensor.at(realDevice.address)
        return socket
    }
}

@Implements(BluetoothSocket::class)
class ShadowSensorSocket : ShadowBluetoothSocket() {
    var sensor: LabSensor? = null
    /**
     * Volatile, so a close on one thread is seen by a stream call on another.
     */
    @Volatile private var connected = false

    /**
     * Every stream call goes through here, so reads and writes after close throw IOException, as
     * on a dropped link.
     */
    private fun plugged(): LabSensor = sensor.takeIf { connected } ?: throw IOException("not connected")

    @Implementation
    override fun connect() {
        if (sensor == null) throw IOException("no sensor at this address")
        connected = true
    }

    @Implementation
    override fun isConnected() = connected

    @Implementation
    override fun close() {
        connected = false
    }

    @Implementation
    override fun getInputStream(): InputStream = object : InputStream() {
        override fun available() = plugged().available()
        override fun read(): Int {
            val one = ByteArray(1)
            // The byte is masked to 0..255 as InputStream.read requires, and a read that gets no
            // byte gives -1.
            return if (read(one, 0, 1) == 1) one[0].toInt() and 0xFF else -1
        }
        override fun read(b: ByteArray, off: Int, len: Int) = plugged().read(b, off, len, 2000, false)
    }

    @Implementation
    override fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) = plugged().write(b, off, len)
    }
}

/** USB transfers to the sensor stand-in plugged at the device: HID reports out (0x02, command) and in (0x01, length, payload). */
@Implements(UsbDeviceConnection::class)
class ShadowSensorUsbConnection : ShadowUsbDeviceConnection() {
    @RealObject
    lateinit var realConnection: UsbDeviceConnection

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // The connection exposes no getter for its device, so the mDevice field is read to find
        // the sensor's key.
        val device = ReflectionHelpers.getField<UsbDevice>(realConnection, "mDevice")
        // -1 is the platform's failure result for a bulk transfer.
        val sensor = LabSensor.at(device.deviceName) ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            // The command runs from index 1, after the report byte, to the first zero byte or the
            // end of the buffer; for [2, 'A', 'B', 0, ...] two bytes are written.
            val end = (1 until length).firstOrNull { buffer[it] == 0.toByte() } ?: length
            sensor.write(buffer, 1, end - 1)
            return length
        }
        buffer.fill(0)
        // The payload is placed from index 2, leaving room for the two header bytes; a read with
        // no data within the timeout returns -1 to the caller.
        val n = sensor.read(buffer, 2, length - 2, timeout.toLong(), false)
        if (n == 0) return -1
        buffer[0] = 1
        // toByte keeps the low 8 bits; with a 64-byte buffer n is at most 62, so it fits.
        buffer[1] = n.toByte()
        return length
    }
}
