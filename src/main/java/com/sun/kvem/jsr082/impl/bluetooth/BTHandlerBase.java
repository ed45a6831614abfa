/*
 * Bluetooth handler base; each new instance takes its controller from
 * BluetoothController.getInstance and keeps mode and closed flags.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

public abstract class BTHandlerBase {

    protected BTHandlerBase()  {
        control = BluetoothController.getInstance();
    }
    
    protected int mode;
    protected boolean isClosed;
    protected BluetoothController control;
}
