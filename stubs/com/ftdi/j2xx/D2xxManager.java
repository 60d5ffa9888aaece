// Stand-in for FTDI's D2xx library (not served): lists the USB devices with FTDI's vendor id and
// opens them as FT_Device, which moves bytes to and from the sensor stand-in plugged at that device.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class D2xxManager {
    public static final int FTDI_VENDOR_ID = 0x0403;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_FLOW_NONE = 0;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;

    private static D2xxManager instance;
    private final List<UsbDevice> devices = new ArrayList<>();

    public static synchronized D2xxManager getInstance(Context context) {
        if (instance == null) instance = new D2xxManager();
        return instance;
    }

    public synchronized int createDeviceInfoList(Context context) {
        devices.clear();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values())
            if (device.getVendorId() == FTDI_VENDOR_ID) devices.add(device);
        devices.sort(Comparator.comparing(UsbDevice::getDeviceName));
        return devices.size();
    }

    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= devices.size()) return null;
        return new FT_Device(standin.LabSensor.at(devices.get(index).getDeviceName()));
    }
}
