/*
 * Callback interface: deviceDiscovered and inquiryCompleted report a device inquiry, while
 * servicesDiscovered and serviceSearchCompleted report a service search tagged by its transaction
 * ID.
 */
package com.sun.kvem.bluetooth;

import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;

/**
 * Receives the results of a device inquiry and of a service search.
 */
public interface DiscoveryListener {

    /**
     * Inquiry codes and service search codes never share a value, so a code alone tells which kind
     * of result it is.
     */
    int INQUIRY_COMPLETED = 0x00;
    int INQUIRY_TERMINATED = 0x05;
    int INQUIRY_ERROR = 0x07;

    int SERVICE_SEARCH_COMPLETED = 0x01;
    int SERVICE_SEARCH_TERMINATED = 0x02;
    int SERVICE_SEARCH_ERROR = 0x03;
    int SERVICE_SEARCH_NO_RECORDS = 0x04;
    int SERVICE_SEARCH_DEVICE_NOT_REACHABLE = 0x06;

    void deviceDiscovered(RemoteDeviceImpl btDevice, DeviceClass cod);

    void inquiryCompleted(int discType);

    void servicesDiscovered(int transID, ServiceRecord[] servRecord);

    void serviceSearchCompleted(int transID, int respCode);
}
