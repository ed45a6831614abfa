/*
 * Events that a Bluetooth emulator reports back to a registered client. BCCBridge implements each
 * one by queuing an integer-array event.
 */
package com.sun.kvem.midp.io.j2se.bt.bcc;

public interface BTClientCallback {

    void connectionAccepted(int newHandle);

    void deviceDiscovered(long deviceAddress);

    void inquiryComplete();

    void recordSearchingComplete(int searchHandle, int response);

    void recordFound(int searchHandle, int recHandle);

    void dataReceived(int handle, int count);

    void deviceAuthenticated(long address, boolean result);

    void deviceEncryptionChanged(long address, boolean result);

}
