// Stand-in for FTDI's D2xx library (not served): an opened FTDI device. Line settings are kept but
// change nothing; bytes go to and come from the sensor stand-in behind it.
package com.ftdi.j2xx;

import standin.LabSensor;

public class FT_Device {
    /** How long read waits for all the bytes asked for. */
    public static final long READ_TIMEOUT_MS = 1000;
    private final LabSensor sensor;
    private boolean open;

    FT_Device(LabSensor sensor) {
        this.sensor = sensor;
        this.open = sensor != null;
    }

    public synchronized boolean isOpen() { return open; }
    public boolean clrRts() { return open; }
    public boolean setRts() { return open; }
    public boolean clrDtr() { return open; }
    public boolean setBitMode(byte mask, byte mode) { return open; }
    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) { return open; }
    public boolean setFlowControl(byte flowControl, byte xon, byte xoff) { return open; }
    public boolean setLatencyTimer(byte latency) { return open; }

    public boolean setBaudRate(int baudRate) { return open; }

    public boolean purge(byte flags) {
        if (!open) return false;
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) sensor.purge();
        return true;
    }

    public int write(byte[] data) {
        if (!open) return -1;
        sensor.write(data, 0, data.length);
        return data.length;
    }

    /** Waits until length bytes arrived or the read timeout passed; returns how many arrived. */
    public int read(byte[] data, int length) {
        if (!open) return -1;
        return sensor.read(data, 0, length, READ_TIMEOUT_MS, true);
    }

    public synchronized void close() { open = false; }
}
