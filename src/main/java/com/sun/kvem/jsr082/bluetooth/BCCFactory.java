package com.sun.kvem.jsr082.bluetooth;

import com.sun.kvem.bluetooth.BluetoothStateException;

/**
 * Creates and initializes the one Bluetooth controller (BCC) of this device, by the class name
 * that BCCNameWrapper gives.
 */
public final class BCCFactory {

    private static BCC bcc;

    private BCCFactory() {
    }

    /**
     * Returns the initialized controller, creating it on the first call.
     *
     * @throws BluetoothStateException if the controller cannot be created or initialized
     */
    public static synchronized BCC getBCC() throws BluetoothStateException {
        // bcc is assigned only after initialize() succeeds, so a failed attempt leaves it null and
        // the next call tries again.
        if (bcc == null) {
            try {
                BCC controller = (BCC) Class.forName(
                    BCCNameWrapper.getBBCImplClassName()).newInstance();
                controller.initialize();
                bcc = controller;
            } catch (Throwable t) {
                // Any Throwable is wrapped, including class-loading errors, and its text is kept
                // in the message.
                throw new BluetoothStateException("Bluetooth is not available: " + t);
            }
        }
        return bcc;
    }
}
