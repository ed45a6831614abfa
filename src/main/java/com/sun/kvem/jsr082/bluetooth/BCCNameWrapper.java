package com.sun.kvem.jsr082.bluetooth;

final class BCCNameWrapper {

    /**
     * Get the name of the BCC implementation class.
     *
     * @return a <code>String</code> value
     */
    static String getBBCImplClassName() {
        // This is a plain string, so renaming the class does not update it.
        return "com.sun.kvem.jsr082.impl.bluetooth.BluetoothController";
    }
}
