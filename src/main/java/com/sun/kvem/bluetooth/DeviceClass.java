package com.sun.kvem.bluetooth;

/**
 * Class of device record: service classes, major and minor device class.
 */
public class DeviceClass {

    private int record;

    public DeviceClass(int record) {
        // Only the low 24 bits may be set.
        if ((record & 0xFF000000) != 0) {
            throw new IllegalArgumentException("invalid class of device: " + record);
        }
        this.record = record;
    }

    public int getMajorDeviceClass() {
        // The bits are kept in place, not shifted. For example, record 0x5A020C gives major 0x200
        // and minor 0x0C.
        return record & 0x1F00;
    }

    public int getMinorDeviceClass() {
        return record & 0xFC;
    }
}
