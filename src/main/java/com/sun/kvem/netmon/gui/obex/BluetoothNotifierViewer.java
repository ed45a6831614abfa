/*
 * Makes the Bluetooth notifier viewer available in this package by subclassing it unchanged.
 */
package com.sun.kvem.netmon.gui.obex;

public class BluetoothNotifierViewer
    extends com.sun.kvem.netmon.gui.bluetooth.BluetoothNotifierViewer
{
}
